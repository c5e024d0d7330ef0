package com.ElraVia.RobertBarron;

/**
 * Abstract base of dashboard screens.
 */
public abstract class DashboardActivity extends AndromoActivity
{}
