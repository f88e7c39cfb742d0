package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Footer view for a section. It has only an Add button, whose limit and copy rules match
 * FormSection's, and no Delete.
 */
public class FormSectionEnd extends LinearLayout implements FieldRuleListener, FieldRefreshListener, SectionListener {
	// Context
	private Context mContext;
    
    /* UI elements */
    private ImageButton mAddButton;
    
    /* Listener */
    private SectionListener mSectionListener;

    // Element to be rendered
    private Section mSection;
	
	public FormSectionEnd(Context context, Section section) {
		super(context);
		
		mContext = context;
		this.mSection = section;
		
		initialize();
	}
	
	private void initialize() {
		// Inflate the layout, gets the top level layout object
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.field_section_end, this);
		
		// Register to receive the listener's events
		Activity activity = (Activity) mContext;
        // The context must be an Activity implementing SectionListener, or construction throws
        // ClassCastException.
        try {
        	mSectionListener = (SectionListener) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement SectionListener");
        }
		
		// Reference UI elements once views are wired up
        mAddButton = findViewById(R.id.img_section_end_add);
        
        // Show Add button for repeatable section 
        if (this.mSection.isRepeatable()) {
	        mAddButton.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		int intMax = 0;
	        		boolean blnAdd = false;
	        		
	        		// The original section counts as one instance, so at most getMaxSections() - 1
	        		// copies may exist. For example, a max of 4 allows three.
	        		if (Utilities.stringIsBlank(mSection.getParentSectionKey())) {
	        			// We are running inside parent section: If MaxSections reached - don't allow add
	        			if (mSection.getRepeatingSections() == null) {
		        			blnAdd = true;
		        		} else if (mSection.getRepeatingSections().size() >= (mSection.getMaxSections() - 1)) {
		        			intMax = mSection.getMaxSections();
		        			blnAdd = false;
		        		} else {
		        			blnAdd = true;
		        		}
	    			} else {
	    				// Compare sub-section count of parent to parent's max sections
	    				if (mSection.getParent().getRepeatingSections().size() >= (mSection.getParent().getMaxSections() - 1)) {
	    					intMax = mSection.getParent().getMaxSections();
	    					blnAdd = false;
	    				} else {
	    					blnAdd = true;
	    				}
	    			}
	    			
	    			if (blnAdd) {
	            		String strPrecedingKey;
	            		
		    			// Copy existing section and add to child list
	            		if (Utilities.stringIsBlank(mSection.getParentSectionKey())) {
	            			if (mSection.getRepeatingSections() == null || mSection.getRepeatingSections().size() <= 0) {
		            			// Precede new section again the first section
		            			strPrecedingKey = mSection.getSectionKey();
		        			} else {
		        				// Precede new section again last repeating section
		        				strPrecedingKey = mSection.getRepeatingSections().get(mSection.getRepeatingSections().size() - 1).getSectionKey();
		        			}
		            		
		            		// Make sure field names are unique
		            		mSection.incrementSectionCount();
		        			// Must run before copySection, so the copy is made from the updated
		        			// counter.
		        			ensureUniqueFieldNames(mSection);
		        			
		                	// Deep copy (copy includes fields) - replace section key at the end
			    			Section newSection = Section.copySection(mSection, false, true);
			    			
			    			if (mSection.getRepeatingSections() == null) {
			    				mSection.setRepeatingSections(new ArrayList<Section>());
			    			}
			    			mSection.addChild(newSection);
			    			
			    			// Rename repeating sections
							renameSections(mSection);
			    			
							// Add item to layout (i.e. add view)
			    			addSection(strPrecedingKey, newSection);
		            	} else {	            		
		            		// Precede new section again last repeating section
		            		strPrecedingKey = mSection.getParent().getRepeatingSections().get(mSection.getParent().getRepeatingSections().size() - 1).getSectionKey();
		            		
		            		// Make sure field names are unique
		            		mSection.getParent().incrementSectionCount();
		        			// The parent is about to be copied, so its counter is the one made unique.
		        			ensureUniqueFieldNames(mSection.getParent());
		        			
		                	// Deep copy (copy includes fields) - replace section key at the end
			    			Section newSection = Section.copySection(mSection.getParent(), false, false);
			    			
		            		// The copy is added to the parent so that renameSections(parent)
		            		// numbers it.
		            		mSection.getParent().addChild(newSection);
		            		
		            		// Rename repeating sections
							renameSections(mSection.getParent());
		            		
		            		// Add item to layout (i.e. add view)
			    			addSection(strPrecedingKey, newSection);
		            	}
	            	} else {
		            	// Max sections reached - inform user
		    			AlertDialog.Builder alertBox = new AlertDialog.Builder(mContext);
		    			alertBox.setTitle("Maximum Sections Reached");
		    			alertBox.setMessage("This form only allows a maximum of " + intMax + " instances of this section to be created. ");           			
		    			alertBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    			    public void onClick(DialogInterface dialog, int which) {
		    			    	// Action for 'OK' Button
		    			        return;
		    			    }
		    			});
		    			alertBox.show();
	            	}
	        	}
	        });
        }  
        else {
        	// Remove buttons
        	mAddButton.setVisibility(GONE);
        }
	};
	
	@Override
	public void setEnabled(Boolean enabled) {
		// Only works with Fields
	}
	
	@Override
	public void addSection(String previous_key, Object section) {
		mSectionListener.addSection(previous_key, section);
	}
	
	@Override
	public void removeSection(String previous_key, Object section) {
		mSectionListener.removeSection(previous_key, section);
	}
	
	@Override
	public boolean namesUnique(Object section) {
		return mSectionListener.namesUnique(section);
	}
	
	private void renameSections(Section section) {
		// Rename sections
		if (section != null) {
			if (section.getRepeatingSections() != null) {
				int i = 1;
				for (Section child: section.getRepeatingSections()) {
					child.setSectionHeader(section.getSectionHeader() + "(" + i + ")");
					i++;
				}
			}
		} 
	}
	
	/**
	 * Bumps the given section's counter until the listener reports unique names. After 1000 tries
	 * it returns without a guarantee.
	 */
	private void ensureUniqueFieldNames(Section section) {
		// Re-number fields within repeated section until unique
		int i = 0;
		while (namesUnique(section) == false && i < 1000) {
			section.setSectionCounter(section.getSectionCounter() + 1);
			i++;
		}
	}
	
	@Override
	public void clearValue() {
		// Only works with Fields
	}
	
	@Override
	public void render(Field data) {
		// Only works with Fields
	}
}
