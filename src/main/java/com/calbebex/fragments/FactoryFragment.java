/*
 * Builds the factory screen from the fragment_factory layout and wires two of its tiles to wizard
 * activities: the slideshow tile opens WizardSlideshowFactory and the image tile opens
 * WizardStaticFactory. Each launch uses the hosting Sherlock activity as the Intent context, so
 * the fragment must be attached when a tile is tapped.
 */
package com.calbebex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.calbebex.bootbox.R;
import com.calbebex.bootbox.WizardSlideshowFactory;
import com.calbebex.bootbox.WizardStaticFactory;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class FactoryFragment extends SherlockFragment {
    public static final String TAG = "FactoryFragment";

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Passing false for attachToRoot leaves adding the view to the fragment manager; attaching
        // here as well would add it to the container twice.
        View rootView = inflater.inflate(R.layout.fragment_factory, container, false);
        
        // Set up slideshow/compile
        View slideshow = rootView.findViewById(R.id.factory_slideshow);
        slideshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The explicit Intent names the wizard class directly, and no result is expected
            	// back.
            	FactoryFragment.this.startActivity( new Intent( FactoryFragment.this.getSherlockActivity(), WizardSlideshowFactory.class ) );
            }
        });
        
        View engrave = rootView.findViewById(R.id.factory_engraver);
        engrave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Crouton.showText( FactoryFragment.this.getSherlockActivity(), FactoryFragment.this.getString( R.string.not_implemented ), Style.ALERT);
            }
        });
        
        View image = rootView.findViewById(R.id.factory_image);
        image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FactoryFragment.this.startActivity( new Intent( FactoryFragment.this.getSherlockActivity(), WizardStaticFactory.class ) );
			}
        });
        
        return rootView;
    }
}
