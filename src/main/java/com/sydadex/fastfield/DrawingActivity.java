/*
 * Hosts a photo-annotation screen: a base photo is shown in an ImageView, and a DrawingView sized
 * to the photo's on-screen rectangle sits over it to collect strokes. A view model holds the base
 * image, the drawing bitmap, and the chosen tool, line size and colour. Because that state
 * outlives recreation, the loaders and popup menus restore it instead of resetting it. A bottom
 * navigation bar opens four popup menus for tools, line sizes, colours and more actions. The home
 * or done action runs a background task that flattens the overlay onto the photo and writes the
 * final image, thumbnail and overlay PNG. Afterwards the screen returns RESULT_OK with the photo
 * note; the retake actions return one of the retake result codes instead.
 */
package com.sydadex.fastfield;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.databinding.ActivityDrawingBinding;
import com.sydadex.fastfield.dialog.DrawingPhotoNotesDialog;
import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.viewmodels.DrawingViewModel;
import com.sydadex.fastfield.views.DrawingView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen needs the "photo" and "mediaDirectory" extras, because initializeFiles builds every
 * file name from them. It also needs a form in GlobalState that holds the field named by
 * "fieldKey", or by "parentFieldKey" plus "fieldKey" for a subform field.
 */
public class DrawingActivity extends AppCompatActivity implements DrawingPhotoNotesDialog.NotesDialogListener {
    private static final String TAG = "DrawingActivity";
    private ImageView imageView;
    private DrawingView drawView;
    private DrawingViewModel viewModel;
    /**
     * The folder the base photo and its capture_ and overlay_ working copies are read from. The
     * finished files are written to the current form's media directory instead.
     */
    private String mMediaDirectory;
    private String mBaseImageFileNameWithExt;
    /**
     * The photo note. It starts from the "comment" extra, is replaced by saved state after
     * recreation, is edited through the notes dialog and is returned in the result intent.
     */
    private String mComment;
    private Field mField;
    /**
     * When true, savePhotoFiles does not put the file name into the "fieldValueString" extra.
     */
    private boolean mInlinePhoto;
    private int mPosition;
    /**
     * The previously saved overlay PNG, decoded as mutable. It is used only if the view model has
     * no drawing bitmap yet when the first layout pass runs.
     */
    private Bitmap mOverlayImage;
    /**
     * Filled in by showRetakePhotoPickerOptions. The dialog's click index is looked up in this
     * list, so its order must match the labels shown.
     */
    List<String> pickerItems = null;
    /**
     * These strings are both the labels in the retake dialog and the values the click handler
     * compares against.
     */
    public final static String CAMERA = "CAMERA";
    public final static String PHOTO_LIBRARY = "PHOTO LIBRARY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // If no form is loaded, the helper may finish the activity. Returning at that point stops
        // the code below from reading fields of a null form.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) { return; }
        }
        if(bundle != null) {
            String fieldKey = bundle.getString("fieldKey");
            String parentFieldKey = bundle.getString("parentFieldKey");
            if (parentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, fieldKey);
            }
            else {
                mField = GlobalState.getInstance().currentForm.getField(fieldKey);
            }
            mMediaDirectory = bundle.getString("mediaDirectory");
            mBaseImageFileNameWithExt = bundle.getString("photo");
            mInlinePhoto = bundle.getBoolean("inlinePhoto");
            mPosition = bundle.getInt("position");
            mComment = bundle.getString("comment");
        }
        // Saved state wins over the launch extra, so a note edited in the dialog survives
        // rotation.
        if (savedInstanceState != null) {
            mComment = savedInstanceState.getString("comment");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Photo Draw");
        }
        // The view model must exist before initializeFiles runs, because that method checks and
        // fills it.
        viewModel = new ViewModelProvider(this).get(DrawingViewModel.class);
        ActivityDrawingBinding binding = ActivityDrawingBinding.inflate(getLayoutInflater());
        binding.setViewmodel(viewModel);
        binding.setLifecycleOwner(this);
        setContentView(binding.getRoot());

        // This must run before the layout listener fires, so that mOverlayImage is already loaded
        // when the drawing bitmap is created.
        initializeFiles();
        imageView = findViewById(R.id.imageView);
        drawView = findViewById(R.id.draw_view);
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // All four popups anchor to the bottom bar. They are built once here and shown through
        // MenuPopupHelper so their icons appear.
        PopupMenu popupTools = new PopupMenu(this, bottomNavigationView); // tools menu
        PopupMenu popupLines = new PopupMenu(this, bottomNavigationView); // line style sub menu
        PopupMenu popupColors = new PopupMenu(this, bottomNavigationView); // colors sub menu
        PopupMenu popupMore = new PopupMenu(this, bottomNavigationView);

        // size and center the drawing view over the displayed image once it has been laid out
        ViewTreeObserver observer = drawView.getViewTreeObserver();
        // This keeps firing on every layout pass until the image view has a non-zero size, and it
        // removes itself after one full pass. For example, if the image view is 1080 wide and the
        // displayed photo is 810 wide, the draw view gets x = (1080 - 810) / 2 = 135.
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                            Point size = Utilities.getDisplayedImageSize(imageView);
                            int height = size.y;
                            int width = size.x;

                            viewModel.setInitialBaseImageSize(size);

                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) drawView.getLayoutParams();
                            params.height = height;
                            params.width = width;
                            drawView.setLayoutParams(params);

                            // A drawing bitmap is created only once per view model. After
                            // recreation the existing bitmap is kept, and the canvas scale below
                            // adapts it to the new display size.
                            if (viewModel.getDrawingBitmap().getValue() == null) {
                                Bitmap bmp;
                                if (mOverlayImage != null) {
                                    // Only the heights are compared. If they differ, the saved
                                    // overlay is stretched without filtering to exactly the
                                    // displayed width and height.
                                    if (mOverlayImage.getHeight() != height) {
                                        bmp = Bitmap.createScaledBitmap(mOverlayImage, width, height, false);
                                        viewModel.setDrawingBitmap(bmp);
                                    }
                                    else {
                                        viewModel.setDrawingBitmap(mOverlayImage);
                                    }
                                }
                                else {
                                    // With no saved overlay, the drawing starts as a blank
                                    // ARGB_8888 bitmap the size of the displayed photo.
                                    bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    viewModel.setDrawingBitmap(bmp);
                                }
                            }

                            Point currentSize = viewModel.getInitialBaseImageSize();
                            // The factors map the original display size to the current one. For
                            // example, if the stored initial size is 1000x750 and the photo now
                            // shows at 500x375, the draw view gets a scale of 0.5 by 0.5. Equal
                            // sizes give a scale of 1.
                            if (currentSize != null && !size.equals(currentSize.x, currentSize.y)) {
                                float factorWidth = (float) width / currentSize.x;
                                float factorHeight = (float) height / currentSize.y;
                                drawView.setCanvasScale(factorWidth, factorHeight);
                            }
                            else {
                                drawView.setCanvasScale(1f, 1f);
                            }

                            drawView.setX((imageView.getWidth() - width) / 2f);
                            drawView.setY((imageView.getHeight() - height) / 2f);

                            // Grays every line-size icon except the active one. It runs again here
                            // because the menu is rebuilt after recreation.
                            resetLineMenuColors(popupLines.getMenu(), viewModel.getActiveLineMenuItem());

                            drawView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
        // Clearing the tint list lets the coloured palette and tool icons show in their own
        // colours.
        bottomNavigationView.setItemIconTintList(null);

        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        int menuItemId = menuItem.getItemId();
                        if(menuItemId == R.id.menu_drawing_item_undo) {
                            viewModel.undoLast();

                        } else if (menuItemId == R.id.menu_drawing_item_tool) {
                            // The cast expects the androidx popup's menu to be a MenuBuilder.
                            // MenuPopupHelper is used instead of PopupMenu.show() only so that
                            // setForceShowIcon can display the item icons.
                            MenuPopupHelper toolsMenuHandler = new MenuPopupHelper(DrawingActivity.this, (MenuBuilder) popupTools.getMenu(), bottomNavigationView);
                            toolsMenuHandler.setForceShowIcon(true);
                            toolsMenuHandler.show();
                        } else if (menuItemId == R.id.menu_drawing_item_line) {
                            MenuPopupHelper linesMenuHandler = new MenuPopupHelper(DrawingActivity.this, (MenuBuilder) popupLines.getMenu(), bottomNavigationView);
                            linesMenuHandler.setForceShowIcon(true);
                            linesMenuHandler.show();

                        } else if (menuItemId == R.id.menu_drawing_item_color) {
                            MenuPopupHelper colorsMenuHandler = new MenuPopupHelper(DrawingActivity.this, (MenuBuilder) popupColors.getMenu(), bottomNavigationView);
                            colorsMenuHandler.setForceShowIcon(true);
                            colorsMenuHandler.show();
                        }
                        else if (menuItemId == R.id.menu_drawing_item_more) {
                            MenuPopupHelper moreMenuHandler = new MenuPopupHelper(DrawingActivity.this, (MenuBuilder) popupMore.getMenu(), bottomNavigationView);
                            moreMenuHandler.setForceShowIcon(true);
                            moreMenuHandler.show();
                        }
                        // Returning true for every id lets the bar mark the tapped item as
                        // selected. The real action is the popup or the undo call.
                        return true;
                    }
                }
        );

        //tools menu
        popupTools.inflate(R.menu.menu_drawing_tools);
        popupTools.setOnMenuItemClickListener(item -> {
            int menuItemId = item.getItemId();
            if (menuItemId == R.id.drawing_tool_pen) {
                viewModel.setActiveTool(DrawingTool.PEN);
            } else if (menuItemId == R.id.drawing_tool_highlighter) {
                viewModel.setActiveTool(DrawingTool.HIGHLIGHTER);
            } else if (menuItemId == R.id.drawing_tool_line) {
                viewModel.setActiveTool(DrawingTool.LINE);
            } else if (menuItemId == R.id.drawing_tool_arrow) {
                viewModel.setActiveTool(DrawingTool.ARROW);
            } else if (menuItemId == R.id.drawing_tool_circle) {
                viewModel.setActiveTool(DrawingTool.CIRCLE);
            } else if (menuItemId == R.id.drawing_tool_rectangle) {
                viewModel.setActiveTool(DrawingTool.RECTANGLE);
            } else if (menuItemId == R.id.drawing_tool_eraser) {
                viewModel.setActiveTool(DrawingTool.ERASER);
                // Only the eraser sets erase mode here; setActiveTool clears it for the other tools.
                viewModel.setEraseMode(true);
            } else if (menuItemId == R.id.drawing_tool_pan_zoom) {
                viewModel.setActiveTool(DrawingTool.PANZOOM);
            }
            // The menu id is stored so that the replay below can restore both the tool and its
            // icon after recreation.
            viewModel.setActiveToolMenuItem(item.getItemId());
            // The tool button's icon is replaced with the chosen tool's icon, so the bar shows the
            // active tool.
            bottomNavigationView.getMenu().findItem(R.id.menu_drawing_item_tool).setIcon(item.getIcon());
            return true;
        });
        // Replays the stored tool selection through the click listener. This reapplies the tool
        // and the button icon on every creation.
        popupTools.getMenu().performIdentifierAction(viewModel.getActiveToolMenuItem(), 0);

        //line styles menu
        popupLines.inflate(R.menu.menu_drawing_lines);
        Menu lineMenu = popupLines.getMenu();
        // The stored line size is used as a menu position. Sizes 0 to 9 therefore correspond to
        // the items drawing_line_1 to drawing_line_10 in menu order.
        MenuItem selectedLine = lineMenu.getItem(viewModel.getSelectedLineSize().getValue());
        DrawableCompat.setTint(selectedLine.getIcon(), viewModel.getCurrentPaintColor());

        popupLines.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int menuItemId = item.getItemId();
                if (menuItemId == R.id.drawing_line_1) {
                    // Each menu item maps to a zero-based size index, one less than the number in
                    // its id. Ids not listed here leave the size unchanged but are still stored as
                    // the active item below.
                    viewModel.setSelectedLineSize(0);
                }
                else if (menuItemId == R.id.drawing_line_2) {
                    viewModel.setSelectedLineSize(1);
                }
                else if (menuItemId == R.id.drawing_line_3) {
                    viewModel.setSelectedLineSize(2);
                }
                else if (menuItemId == R.id.drawing_line_4) {
                    viewModel.setSelectedLineSize(3);
                }
                else if (menuItemId == R.id.drawing_line_5) {
                    viewModel.setSelectedLineSize(4);
                }
                else if (menuItemId == R.id.drawing_line_6) {
                    viewModel.setSelectedLineSize(5);
                }
                else if (menuItemId == R.id.drawing_line_7) {
                    viewModel.setSelectedLineSize(6);
                }
                else if (menuItemId == R.id.drawing_line_8) {
                    viewModel.setSelectedLineSize(7);
                }
                else if (menuItemId == R.id.drawing_line_9) {
                    viewModel.setSelectedLineSize(8);
                }
                else if (menuItemId == R.id.drawing_line_10) {
                    viewModel.setSelectedLineSize(9);
                }
                viewModel.setActiveLineMenuItem(item.getItemId());
                // The chosen size is tinted with the current paint colour, and every other size is
                // grayed. The selection therefore reads as the paint colour.
                DrawableCompat.setTint(item.getIcon(), viewModel.getCurrentPaintColor());
                resetLineMenuColors(lineMenu, item.getItemId());
                return true;
            }
        });
        // Replaying the stored line item restores its size and tint after recreation.
        popupLines.getMenu().performIdentifierAction(viewModel.getActiveLineMenuItem(), 0);

        //colors menu
        popupColors.inflate(R.menu.menu_drawing_colors);
        MenuItem colorButton = bottomNavigationView.getMenu().findItem(R.id.menu_drawing_item_color);
        popupColors.setOnMenuItemClickListener(menuItem -> {
            int menuItemId = menuItem.getItemId();
            if (menuItemId == R.id.drawing_color_red) {
                // The view model receives the colour as the decimal string of its ARGB int. The
                // matching palette drawable becomes the colour button's icon.
                viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.red)));
                colorButton.setIcon(R.drawable.palette_red);
            }
            else if (menuItemId == R.id.drawing_color_blue) {
                viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.blue)));
                colorButton.setIcon(R.drawable.palette_blue);
            }
            else if (menuItemId == R.id.drawing_color_black) {
                viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.black)));
                colorButton.setIcon(R.drawable.palette_black);
            }
            else if (menuItemId == R.id.drawing_color_gray) {
                viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.gray)));
                colorButton.setIcon(R.drawable.palette_gray);
            }
            else if (menuItemId == R.id.drawing_color_yellow) {
                viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.yellow)));
                colorButton.setIcon(R.drawable.palette_yellow);
            }
            else if (menuItemId == R.id.drawing_color_white) {
                viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.white)));
                colorButton.setIcon(R.drawable.palette_white);
            }
            else if (menuItemId == R.id.drawing_color_green) {
                viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.green)));
                colorButton.setIcon(R.drawable.palette_green);
            }
            else if (menuItemId == R.id.drawing_color_purple) {
                viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.purple)));
                colorButton.setIcon(R.drawable.palette_purple);
            }
            else if (menuItemId == R.id.drawing_color_orange) {
                viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.orange)));
                colorButton.setIcon(R.drawable.palette_orange);
            }
            else if (menuItemId == R.id.drawing_color_brown) {
                viewModel.setCurrentPaintColor(String.valueOf(getResources().getColor(R.color.brown)));
                colorButton.setIcon(R.drawable.palette_brown);
            }
            viewModel.setActiveColorsMenuItem(menuItem.getItemId());

            //apply paint color to line sub-menu icons
            Menu lineMenu2 = popupLines.getMenu();
            // Only the icon at the draw view's selected line-size position is retinted, so the
            // highlighted size follows the new colour. The gray of the other icons is left as it
            // is.
            for (int index = 0; index < lineMenu2.size(); index++) {
                if (drawView.getSelectedLineSize() == index) {
                    MenuItem item = lineMenu2.getItem(index);
                    DrawableCompat.setTint(item.getIcon(), viewModel.getCurrentPaintColor());
                }
            }
            return true;
        });
        // Replaying the stored colour item restores the paint colour and palette icon before the
        // line menu's initial tint is read again in later clicks.
        popupColors.getMenu().performIdentifierAction(viewModel.getActiveColorsMenuItem(), 0);

        //more menu
        popupMore.inflate(R.menu.menu_drawing_more);
        // Retake is offered only when the field allows the camera or the photo library.
        if (!mField.getCameraEnabled() && !mField.getPhotoLibraryEnabled()) {
            popupMore.getMenu().findItem(R.id.drawing_more_retake_photo).setVisible(false);
            popupMore.getMenu().findItem(R.id.drawing_more_retake_photo).setEnabled(false);
        }
        popupMore.setOnMenuItemClickListener(menuItem -> {
            int menuItemId = menuItem.getItemId();
            if (menuItemId == R.id.drawing_more_clear_drawing) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Clear Drawing?");
                builder.setMessage("Please confirm you want to clear the drawing. This can't be undone.");
                // Clearing swaps in a new transparent bitmap with the same dimensions as the
                // current drawing. It also tells the draw view to drop its strokes.
                builder.setPositiveButton("CLEAR", (dialog, which) -> {
                    Bitmap bitmap = viewModel.getDrawingBitmap().getValue();
                    viewModel.setDrawingBitmap(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888));
                    drawView.clearDrawing();
                });
                builder.setNegativeButton("CANCEL", (dialog, which) -> {
                });

                builder.show();
            }
            else if (menuItemId == R.id.drawing_more_redo) {
                viewModel.redoUndo();
            }
            else if (menuItemId == R.id.drawing_more_retake_photo) {
                showRetakePhotoPickerOptions();
            }
            else {
                // Unknown ids return false so that the menu can pass them on for default handling.
                return false;
            }
            return true;
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the action bar menu with a notes entry. The entry stays visible only for
        // multi-photo picker fields.
        getMenuInflater().inflate(R.menu.menu_drawing_options, menu);
        if (mField != null) {
            if (!mField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
                menu.findItem(R.id.menu_drawing_options_notes).setVisible(false);
                menu.findItem(R.id.menu_drawing_options_notes).setEnabled(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both the home arrow and done save and close the screen. The save runs on a background
        // thread, and the activity finishes when it completes.
        if (itemId == android.R.id.home || itemId == R.id.menu_drawing_action_done) {
            SavePhotoFilesTask savePhotoFilesTask = new SavePhotoFilesTask(this);
            savePhotoFilesTask.execute();
        }
        else if (itemId == R.id.menu_drawing_options_notes) {
            // The dialog is seeded with the current note. Edits come back through
            // onNotesDialogTextUpdate.
            DrawingPhotoNotesDialog bottomSheetDialog = new DrawingPhotoNotesDialog(mComment);
            bottomSheetDialog.show(getSupportFragmentManager(), "notesDialog");
        }

        // The superclass still sees the item after the save has started.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNotesDialogTextUpdate(String value) {
        mComment = value;
    }

    /**
     * Chooses how to retake the photo. With both sources allowed it asks the user. With only the
     * library allowed it picks the library at once. Otherwise it picks the camera. Every path that
     * finishes passes the current file name as "retakeOldFileNameWithExt" along with the matching
     * result code.
     */
    private void showRetakePhotoPickerOptions() {
        pickerItems = new ArrayList<>();
        if (mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {
            pickerItems.add(CAMERA);
            pickerItems.add(PHOTO_LIBRARY);
            CharSequence[] charItems = pickerItems.toArray(new CharSequence[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Retake Photo");
            // The index "which" is looked up in pickerItems. With both sources, 0 means the camera
            // and 1 means the library.
            builder.setItems(charItems, (dialog, which) -> {
                String item = pickerItems.get(which);
                if (CAMERA.equalsIgnoreCase(item)) {
                    getIntent().putExtra("retakeOldFileNameWithExt", mBaseImageFileNameWithExt);
                    setResult(Constants.RESULT_RETAKE_PHOTO_CAMERA, getIntent());
                    finish();
                }
                else if (PHOTO_LIBRARY.equalsIgnoreCase(item)) {
                    getIntent().putExtra("retakeOldFileNameWithExt", mBaseImageFileNameWithExt);
                    setResult(Constants.RESULT_RETAKE_PHOTO_LIBRARY, getIntent());
                    finish();
                }
            });
            // Cancel only closes the dialog, and the screen stays open.
            builder.setPositiveButton("CANCEL", (dialog, which) -> {
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else if (mField.getPhotoLibraryEnabled()) {
            pickerItems.add(PHOTO_LIBRARY);
            getIntent().putExtra("retakeOldFileNameWithExt", mBaseImageFileNameWithExt);
            setResult(Constants.RESULT_RETAKE_PHOTO_LIBRARY, getIntent());
            finish();
        }
        else {
            getIntent().putExtra("retakeOldFileNameWithExt", mBaseImageFileNameWithExt);
            setResult(Constants.RESULT_RETAKE_PHOTO_CAMERA, getIntent());
            finish();
        }
    }

    /**
     * Tints every item except the one with selectedMenuItemId in the neutral gray. The selected
     * item's colour is left for the caller to set.
     */
    private void resetLineMenuColors(Menu lineMenu, int selectedMenuItemId) {
        for (int i = 0; i < lineMenu.size(); i++) {
            if ((lineMenu.getItem(i).getItemId() != selectedMenuItemId)) {
                DrawableCompat.setTint(lineMenu.getItem(i).getIcon(), getResources().getColor(R.color.lineSelectorGray));
            }
        }
    }

    /**
     * Loads the base photo and any earlier overlay, but only when the view model has no base image
     * yet. Recreation therefore reuses the images already in memory.
     */
    private void initializeFiles() {
        if (viewModel.getBaseImage().getValue() == null) {
            // The capture_ copy is made from the original the first time only, so later edits
            // never touch the original file.
            File modifiedFile = new File(mMediaDirectory, "capture_" + mBaseImageFileNameWithExt);
            if (!modifiedFile.exists()) {
                try {
                    Utilities.copyFile(new File(mMediaDirectory, mBaseImageFileNameWithExt), modifiedFile);
                } catch (IOException ex) {
                    Utilities.logException(ex);
                }
            }
            // A capture_ PNG with the .jpg or .jpeg suffix replaced, matched without case, takes
            // priority. For example, "site.JPEG" looks for "capture_site.png" first and falls back
            // to "capture_site.JPEG".
            File modifiedPngFile = new File(mMediaDirectory, "capture_" + mBaseImageFileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$", ".png"));
            Bitmap bitmap = Utilities.loadImageByPath(mMediaDirectory, modifiedPngFile.exists() ?
                    "capture_" + mBaseImageFileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$", ".png") :
                    "capture_" + mBaseImageFileNameWithExt);
            viewModel.setBaseImage(bitmap);

            //load overlay PNG, if one exists
            modifiedPngFile = new File(mMediaDirectory, "overlay_" + mBaseImageFileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$", ".png"));
            if (modifiedPngFile.exists()) {
                BitmapFactory.Options myOptions = new BitmapFactory.Options();
                // The overlay is decoded as mutable so it can serve as the drawing bitmap without
                // copying when its height already matches.
                myOptions.inMutable = true;
                mOverlayImage = BitmapFactory.decodeFile(modifiedPngFile.getPath(), myOptions);
            }
        }
    }

    /**
     * Runs on the main thread after the save. It returns the note with RESULT_OK and marks the
     * field modified even when nothing was drawn.
     */
    private void cleanupAndFinish() {
        getIntent().putExtra("comment", mComment);
        setResult(RESULT_OK, getIntent());
        mField.setModified(true);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GlobalState globalState = GlobalState.getInstance();

        // The form's submission id is stored next to the note whenever a form is loaded.
        if (globalState.currentForm != null) {
            outState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }

        outState.putString("comment", mComment);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on the background thread. For a non-inline photo it always reports the file name. When
     * the drawing changed, it flattens the overlay onto the base photo and replaces the final
     * image, its thumbnail and the overlay PNG.
     */
    private void savePhotoFiles() {
        String fileName = mBaseImageFileNameWithExt;
        // This is set before the unmodified check, so an untouched drawing still returns the field
        // value.
        if (!mInlinePhoto) {
            getIntent().putExtra("fieldValueString", fileName);
        }
        if (!drawView.isDrawingModified()) {
            return;
        }

        Bundle bundle = getIntent().getExtras();
        // These defaults apply when the launching intent gives no extension or quality.
        String photoFileExt = ".jpg";
        String photoQuality = "jpgmed";
        if (bundle != null) {
            if (bundle.getString("photoFileExt") != null) {
                photoFileExt = bundle.getString("photoFileExt");
            }
            if (bundle.getString("photoQuality") != null) {
                photoQuality = bundle.getString("photoQuality");
            }
        }
        String formMediaDir = GlobalState.getInstance().currentForm.mediaDirectory();
        // Strips a .jpg, .jpeg or .png suffix, matched without case. For example, "site1.JPG"
        // becomes "site1", and the outputs are then "site1" + extension, "thumb_site1.jpg" and
        // "overlay_site1.png".
        String outFileNoExt = fileName.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "");
        boolean hasLocationPermission = Utilities.permissionLocation(DrawingActivity.this);
        Bitmap bmOverlay = drawView.getBitmap();
        Bitmap bmPicture = viewModel.getBaseImage().getValue();
        if (bmPicture == null) {
            Utilities.logError(TAG, "Base Image Null. Filename: " + fileName);
            return;
        }
        // The overlay is at display size, so it is stretched without filtering to the base photo's
        // full pixel size before flattening.
        Bitmap bmOverlayScaled = Bitmap.createScaledBitmap(bmOverlay, bmPicture.getWidth(), bmPicture.getHeight(), false);
        Bitmap bmFlat = Utilities.flattenImages(bmPicture, bmOverlayScaled);
        File outFile = new File(formMediaDir, outFileNoExt + photoFileExt);
        ExifInterface oldExif = null;
        // The old EXIF block is read before the file is deleted, so its metadata can be copied to
        // the new file.
        if (outFile.exists()) {
            try {
                oldExif = new ExifInterface(formMediaDir + "/" + outFileNoExt + photoFileExt);
            } catch (IOException ex) {
                Utilities.logException(ex);
            }
            outFile.delete();
        }
        File outFileThumb = new File(formMediaDir, "thumb_" + outFileNoExt + ".jpg");
        if (outFileThumb.exists()) {
            outFileThumb.delete();
        }

        // The thumbnail is always a JPEG at quality 100, whatever the final extension.
        Utilities.saveImageJPEG(bmFlat, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, "thumb_" + outFileNoExt, formMediaDir, 100);
        Utilities.saveImage(bmFlat, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE, outFileNoExt, formMediaDir, photoQuality);
        if (oldExif != null) {
            try {
                // EXIF is copied only for non-PNG output.
                if (!".png".equalsIgnoreCase(photoFileExt)) {
                    ExifInterface newExif = new ExifInterface(formMediaDir + "/" + outFileNoExt + photoFileExt);
                    Utilities.copyExif(newExif, oldExif, false);
                    newExif.saveAttributes();
                }
            }
            catch (IOException ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, ex.getMessage() + " on file: " + outFileNoExt + photoFileExt);
            }
        }
        else {
            // no EXIF data from a previous file, so geotag the new image if required
            if (mField.getGpsRequired() && hasLocationPermission) { // check if field is set to require gps coordinates on photo
                Utilities.MarkGeoTagImage(formMediaDir + "/" + outFileNoExt + photoFileExt, getApplicationContext(), null);
            }
        }

        //save PNG overlay file
        outFile = new File(formMediaDir, "overlay_" + fileName.replaceAll("(?i)\\.jpeg$|(?i)\\.jpg$", ".png"));
        if (outFile.exists()) {
            outFile.delete();
        }
        Utilities.saveImagePNG(bmOverlay, bmOverlay.getWidth(), bmOverlay.getHeight(), "overlay_" + outFileNoExt, formMediaDir);

    }

    @Override
    public void onBackPressed() {
        // back is disabled; the home and done actions save and close the screen
    }

    /**
     * Runs savePhotoFiles off the main thread, then finishes the activity on the main thread. The
     * weak reference keeps the task from holding the activity alive.
     */
    private static class SavePhotoFilesTask extends AsyncTask<Object, String, Object> {
        private final WeakReference<DrawingActivity> drawingActivity;

        SavePhotoFilesTask(DrawingActivity activity) {
            this.drawingActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // If the activity is gone or already finishing, the result is skipped, so
            // cleanupAndFinish never runs on a dead screen.
            if (drawingActivity.get() == null || drawingActivity.get().isFinishing()) { return; }

            drawingActivity.get().cleanupAndFinish();
        }

        @Override
        protected Form doInBackground(Object... params) {
            drawingActivity.get().savePhotoFiles();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }

        @Override
        protected void onCancelled() {
            if (drawingActivity.get() == null) {

            }
            else {
                if (drawingActivity.get().isFinishing())
                {

                }
            }
        }

    }
}
