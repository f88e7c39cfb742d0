package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Header view for a section. The Add and Delete buttons change the section model here, then pass
 * view insertion and removal to the hosting Activity, which must implement SectionListener.
 */
public class FormSection extends LinearLayout implements FieldRuleListener, FieldRefreshListener, SectionListener {
	// Context
	private Context mContext;
	
	/* UI elements */
    private TextView mHeader;
    private ImageButton mAddButton;
    private ImageView mDeleteButton;
    
    /* Listener */
    private SectionListener mSectionListener;

    // Element to be rendered
    private Section mSection;
	
	public FormSection(Context context, Section section) {
		super(context);
		
		mContext = context;
		this.mSection = section;
		
		initialize();
	}
	
	/**
	 * Bumps the given section's counter (the section about to be copied) until the listener
	 * reports unique names. It gives up after 1000 tries and returns either way.
	 */
	private void ensureUniqueFieldNames(Section section) {
		// Re-number fields within repeated section until unique
		int i = 0;
		while (namesUnique(section) == false && i < 1000) {
			section.setSectionCounter(section.getSectionCounter() + 1);
			i++;
		}
	}
	
	private void initialize() {
		// Inflate the layout, get the top level layout object 
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.field_section, this);
		
		// Register to receive the listener's events
		Activity activity = (Activity) mContext;
        // The context must be an Activity that also implements SectionListener. Otherwise
        // construction fails with ClassCastException.
        try {
        	mSectionListener = (SectionListener) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement SectionListener");
        }
		
		// Reference UI elements once views are wired up
		mHeader = findViewById(R.id.header);
		setHeader(mSection.getSectionHeader());
		
        mDeleteButton = findViewById(R.id.sectionDelete);
        mAddButton = findViewById(R.id.img_section_add);
        
        
        // Show Add button for repeatable section
        if (mSection.isRepeatable()) {
	        // Layout positioning: align the header to the left when nothing is appended to the section
	        if (Utilities.stringIsBlank(mSection.getAppended())) {
	            // Only when nothing is appended does the header get new params aligning it to the
	            // parent's left.
	            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	            mHeader.setLayoutParams(params);
	        }
			
	        mAddButton.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		int intMax = 0;
	        		boolean blnAdd = false;

	        		// The original section counts as one instance, so its repeating list may hold
	        		// at most getMaxSections() - 1 copies. For example, a max of 3 allows two
	        		// copies. A null list means no copies yet, so adding is allowed.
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
	    				// A sub-section is limited by its parent's count and max, because copies
	    				// are always added to the parent.
	    				if (mSection.getParent() == null) {
	    					// No parent section: nothing is added
	    					blnAdd = false;
	    				} else {
	    					// Compare sub-section count of parent to parent's max sections
		    				if (mSection.getParent().getRepeatingSections().size() >= (mSection.getParent().getMaxSections() - 1)) {
		    					intMax = mSection.getParent().getMaxSections();
		    					blnAdd = false;
		    				} else {
		    					blnAdd = true;
		    				}
	    				}
	    			}
	    			
	    			if (blnAdd) {
	            		// The new view is inserted after the last repeating copy's view, or after
	            		// the original section when no copies exist yet.
	            		String strPrecedingKey;
	            	
		    			// Copy existing section and add to child list
	            		if (Utilities.stringIsBlank(mSection.getParentSectionKey())) {
		            		// Precede new section after last repeating section
		            		if (mSection.getRepeatingSections() == null || mSection.getRepeatingSections().size() <= 0) {
		                		// Precede new section again the first section
		            			strPrecedingKey = mSection.getSectionKey();
		        			} else {
		        				// Precede new section again last repeating section
		        				strPrecedingKey = mSection.getRepeatingSections().get(mSection.getRepeatingSections().size() - 1).getSectionKey();
		        			}
		            		
		            		// Make sure field names are unique
		            		mSection.incrementSectionCount();
		        			// The counter is bumped and made unique before copySection, so the
		        			// copy is made from the updated counter.
		        			ensureUniqueFieldNames(mSection);
		        			
		                	// Deep copy (copy includes fields) - replace section key at the end
			    			Section newSection = Section.copySection(mSection, false, true);
		            		
			    			// The list is created lazily on the first add, because it may still be
			    			// null here.
			    			if (mSection.getRepeatingSections() == null) {
			    				mSection.setRepeatingSections(new ArrayList<Section>());
			    			}
			    			// The copy must be in the list before renameSections, so it gets the
			    			// next "(n)" suffix.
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
		        			// Adding from a sub-section copies the parent, not this sub-section,
		        			// so every copy comes from the same source.
		        			ensureUniqueFieldNames(mSection.getParent());
		        			
		                	// Deep copy (copy includes fields) - replace section key at the end
		        			Section newSection = Section.copySection(mSection.getParent(), false, false);
		            		
		            		// The parent's list is not null-checked here. It already held at least
		            		// one entry when strPrecedingKey was read.
		            		mSection.getParent().addChild(newSection);
		            		
		            		// Rename repeating sections
							renameSections(mSection.getParent());
		            		
		            		// Add item to layout (i.e. add view)
			    			addSection(strPrecedingKey, newSection);
		            	}
		            } else {
		            	// Max sections reached - inform user
		    			AlertDialog.Builder alert_box = new AlertDialog.Builder(mContext);
		    			alert_box.setTitle("Maximum Sections Reached");
		    			alert_box.setMessage("This form only allows a maximum of " + intMax + " instances of this section to be created. ");           			
		    			alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    			    	// Action for 'OK' Button
		    					return;
		    			    }
		    			});
		    			alert_box.show();
		            }
	        	}
	        });
	        
	        // Delete section - subs only (main sections not deleteable)
	        if (Utilities.stringIsBlank(mSection.getParentSectionKey()) == false) {
	        	// Only sub-sections get a working Delete button. A top-level section has no parent
	        	// list to remove itself from.
	        	mDeleteButton.setOnClickListener(new OnClickListener() {
	        		public void onClick(View v) {
	        			// Remove item from data list
	        			Section parentSection = mSection.getParent();
	        			if (parentSection != null) {
	        				// getRepeatingSections and getSubSectionKeys are both indexed by this
	        				// ordinal, so both must lose the same entry to stay in step.
	        				int intOrdinal = parentSection.getPosition(mSection.getSectionKey());
	        				parentSection.getRepeatingSections().remove(intOrdinal);
	        				parentSection.getSubSectionKeys().remove(intOrdinal);
	        				
	        				// Rename repeating sections
	        				renameSections(parentSection);
	        			}
	        			
	        			// Remove item from layout (i.e. remove view)
	        			if (Utilities.stringIsBlank(mSection.getSectionKey()) == false) {
	        				// The view is removed only when the section has a key, since the
	        				// listener looks the view up by it.
	        				removeSection(mSection.getSectionKey(), mSection);	
	        			}
	        		}
	        	});
	        } else {
	        	// Remove delete button for sections
	        	mDeleteButton.setVisibility(GONE);
	        }
        }
        else {
        	// Remove buttons
        	mDeleteButton.setVisibility(GONE);
            mAddButton.setVisibility(GONE);
        }
	};
	
	/**
	 * Numbers each copy's header as the owner's header plus a 1-based "(n)". For example, "Site"
	 * gives "Site(1)" and "Site(2)". After a delete the rest are renumbered with no gaps. A null
	 * section or null list is a no-op.
	 */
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
	
	private void setHeader(String header) {
		mHeader.setText(header);
	}
	
	public void setHeader() {
		mHeader.setText(mSection.getSectionHeader());
	}

	/**
	 * This is a no-op, because sections hold no editable value.
	 */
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
	
	@Override
	public void clearValue() {
		// Only works with Fields
	}
	
	/**
	 * The argument is ignored. The header is always re-read from mSection so renamed copies show
	 * their new number.
	 */
	@Override
	public void render(Field data) {
		// Refresh the header from the section
		setHeader(mSection.getSectionHeader());
	}
}
