/*
 * Abstract AndromoActivity base that requires list item-click handling; declares no members.
 */
package com.ElraVia.RobertBarron;

import android.widget.AdapterView;

@SuppressWarnings( "UnusedDeclaration" )
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{}
