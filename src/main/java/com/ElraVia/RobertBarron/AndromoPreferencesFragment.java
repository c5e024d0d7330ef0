/*
 * Preference fragment whose onCreatePreferences is final and empty, so neither it nor any subclass
 * builds preferences there.
 */
package com.ElraVia.RobertBarron;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

@SuppressWarnings( "UnusedDeclaration" )
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences( Bundle savedInstanceState, String rootKey )
    {}
}
