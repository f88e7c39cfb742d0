/*
 * Shows one form field's date or time value as text beside a button that opens a date dialog, or a
 * time dialog when the field allows time. The value is kept as an ISO 8601 string in the device's
 * default zone. render fills in a CurrentDate or CurrentTime default. setDisplayValue parses the
 * value, writes it back in normalised form and formats it for display. The dialog listeners store
 * the picked moment and report it through the hosting activity's FieldListener. The constructor
 * runs initialize before render because render writes to the views that initialize looks up.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ISO8601Parser;
import com.sydadex.fastfield.utility.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

public class DatePicker extends LinearLayout
    implements FieldRuleListener, FieldRefreshListener {

    private Context mContext;
    private Field mField;
    private ImageButton mPickerLauncher;
    private TextView mDateValue;
    private TextView mName;
    /**
     * The hosting activity, told the field key and the new ISO string whenever a dialog sets a
     * value, or null when one clears it.
     */
    private FieldListener mListener;

    public DatePicker(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_date_picker, this);
        // The cast sits outside the try, so a Context that is not an Activity fails here with the
        // plain ClassCastException; only an Activity lacking FieldListener gets the clearer
        // message below.
        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }
        mName = findViewById(R.id.txt_date_picker_name);
        mDateValue = findViewById(R.id.dateValue);
        // give the value view a unique id so several date fields on one page don't share it
        mDateValue.setId(ViewCompat.generateViewId());
        mPickerLauncher = findViewById(R.id.datePicker);
        mPickerLauncher.setFocusable(true);

        // Both the icon and, in onClick, the dialog are chosen by getAllowTime, so a time field
        // only ever opens the time dialog and never the date dialog.
        if (mField.getAllowTime())
            mPickerLauncher.setImageResource(R.drawable.form_time);
        else
            mPickerLauncher.setImageResource(R.drawable.form_date);

        mPickerLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

        mPickerLauncher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mField.getAllowTime())
                    showTimePicker();
                else showDatePicker();
            }
        });
    }

    /**
     * Runs from the constructor and as the FieldRefreshListener callback; it can change the stored
     * value, both by filling in a default and through setDisplayValue's write-back, without
     * telling the listener.
     */
    @Override
    public void render(Field field) {
        mField = field;
        if (field.getRequired())
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        else mName.setText(mField.getFieldName());

        // if no value has been set, and there's a default value, apply it -- but only if it's Current Date/Current Time
        if (field.getValue() == null && field.getDefaultValue() != null) {
            // The keyword is matched case-insensitively, so "currentdate" also applies; either
            // keyword stores the full current moment, and any other default text is left alone
            // here.
            if (field.getDefaultValue().equalsIgnoreCase("CurrentDate") || field.getDefaultValue().equalsIgnoreCase("CurrentTime")) {
                // store the current moment as an ISO 8601 string in the default time zone
                String isoDateTimeString = new DateTime().withZone(DateTimeZone.getDefault()).toString();
                mField.setValue(isoDateTimeString);
            }
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so field
        // colours must be in a form it accepts, such as #RRGGBB.
        if (!Utilities.stringIsBlank(mField.getBgColor()))
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        else setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mDateValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mDateValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
        setDisplayValue();
    }

    /**
     * Static formatter usable without a view; a null value gives "". If parsing throws, c keeps
     * the Calendar.getInstance() it started with, so the current date or time is formatted in
     * place of the stored one.
     */
    public static String getDateOrTime(Field field) {
        if (field.getValue() != null) {
            String value = String.valueOf(field.getValue());
            DateFormat dateFormat;
            Calendar c = Calendar.getInstance();
            try {
                c = ISODateTimeFormat.dateTimeParser().parseDateTime(value).toGregorianCalendar();
                // ISO8601Parser.dateOnly is reached only when the Joda conversion returns null,
                // not when parsing throws.
                if(c == null)
                    c = ISO8601Parser.dateOnly(value);
            } catch (Exception e) {
                Utilities.logException(e);
            }

            if (field.getAllowTime()) {
                if (field.isUse24HourClock())
                    dateFormat = new SimpleDateFormat("HH:mm");
                else dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            } else {
                // Unlike setDisplayValue, date-only values here honour the global default date
                // format when one is set, so the two can show the same date differently.
                if (Utilities.stringIsBlank(GlobalState.getInstance().getDefaultDateFormat())) {
                    dateFormat = DateFormat.getDateInstance();
                } else {
                    dateFormat = new SimpleDateFormat(GlobalState.getInstance().getDefaultDateFormat());
                }
            }
            if (c != null)
                return dateFormat.format(c.getTime());
        }
        return "";
    }

    @Override
    public void clearValue() {
        // nothing to do here
    }

    /**
     * Seeds the dialog from the stored date, or from today. A stored date is written back to the
     * field before the dialog opens, without notifying the listener; an empty field stays empty
     * until a date is set.
     */
    private void showDatePicker() {
        int year;
        int month;
        int day;

        Calendar c = Calendar.getInstance();
        if (mField.getValue() != null) {
            // get the existing date
            String existingValue = String.valueOf((mField.getValue()));
            try {
                // If the stored string fails to parse, c keeps the current moment, and that moment
                // is what gets written back to the field below.
                c = ISODateTimeFormat.dateTimeParser().parseDateTime(existingValue).toGregorianCalendar();
            } catch (Exception e) {
                Utilities.logException(e);
            }
            if (c == null)
                c = Calendar.getInstance();

            year = c.get(Calendar.YEAR);
            // Calendar months are zero-based, which is what DatePickerDialog expects, so month is
            // passed through unchanged.
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        } else {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }
        String value = new DateTime(c).withZone(DateTimeZone.getDefault()).toString();
        if (mField.getValue() != null)
            mField.setValue(value);

        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, mDateSetListener, year, month, day);

        if (mField.getFutureOnlyDate())
            datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
        if (mField.getPreviousOnlyDate()) {
            // dates that can only be previous include today
            Calendar.getInstance().add(Calendar.DATE, 1);
            // The maximum is one second after now, so today is the latest selectable day.
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis() + 1000);
        }
        // Asks the embedded DatePicker not to show its calendar view; this matters only on styles
        // that show one alongside the spinners.
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        // Clearing sets the value to null and reports null to the listener; setDisplayValue then
        // shows the placeholder, in grey unless the field has its own font colour.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Clear Selection", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mField.setValue(null);
                mListener.onValueChanged(mField.getFieldKey(), null);
                mDateValue.setText("");
                setDisplayValue();
            }
        });
        datePickerDialog.show();
        }

    /**
     * Moves the calendar view one month away and back again so it ends up scrolled to the given date.
     */
    private static void fixUpDatePickerCalendarView(Calendar dpc, DatePickerDialog dialog, boolean forMarshmallow) {
        CalendarView calendarView = dialog.getDatePicker().getCalendarView();
        if (calendarView != null) {
            // The branches differ only in order: forMarshmallow steps a month forward then back,
            // the other steps back then forward. Both moves change dpc in place.
            if (forMarshmallow) {
                dpc.add(Calendar.MONTH, 1);
                calendarView.setDate(dpc.getTimeInMillis(), false, true);
                dpc.add(Calendar.MONTH, -1);
                calendarView.setDate(dpc.getTimeInMillis(), false, true);
            } else {
                dpc.add(Calendar.MONTH, -1);
                calendarView.setDate(dpc.getTimeInMillis(), false, true);
                dpc.add(Calendar.MONTH, 1);
                calendarView.setDate(dpc.getTimeInMillis(), false , true);
            }
        }
    }

    /**
     * Seeds the time dialog from the stored value, or from now if there is none or it fails to
     * parse. A stored value is replaced by the seed before the dialog opens; an empty field stays
     * empty until a time is set.
     */
    private void showTimePicker() {
        Calendar c = Calendar.getInstance();
        int hourOfDay;
        int minute;

        if (mField.getValue() != null) {
            String existingValue = String.valueOf((mField.getValue()));
            try {
                c = ISODateTimeFormat.dateTimeParser().parseDateTime(existingValue).toGregorianCalendar();
            } catch (Exception e) {
                Utilities.logException(e);
            }
            // Only hour and minute are read, so the stored date part never reaches the dialog;
            // onTimeSet later pairs the picked time with today's date.
            hourOfDay = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        } else {
            hourOfDay = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }
        String value = new DateTime(c).withZone(DateTimeZone.getDefault()).toString();
        if (mField.getValue() != null)
            mField.setValue(value);

        // The 24-hour flag comes from the field, matching the choice between HH:mm and the
        // locale's short time format used for display.
        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, mTimeSetListener, hourOfDay, minute, mField.isUse24HourClock());

        // Unlike the date dialog's clear, this does not blank the text first; setDisplayValue
        // alone swaps in the placeholder.
        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Clear Selection", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mField.setValue(null);
                mListener.onValueChanged(mField.getFieldKey(), null);
                setDisplayValue();
            }
        });

        timePickerDialog.show();
    }

    /**
     * monthOfYear is zero-based like Calendar, so it goes into set unchanged. set replaces only
     * year, month and day, so the stored value keeps the current time of day: a date picked at
     * 14:05 is stored with 14:05 in the default zone.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Utilities.logInfo("DatePicker", "onDateSet");
                GregorianCalendar gc = new GregorianCalendar();
                gc.set(year, monthOfYear, dayOfMonth);
                String value = new DateTime(gc).withZone(DateTimeZone.getDefault()).toString();
                mField.setValue(value);
                mListener.onValueChanged(mField.getFieldKey(), value);
                setDisplayValue();
            }
        };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
                    // The time is always joined to today's date from the device clock, whatever
                    // date the stored value had; Joda months run 1 to 12, hence the + 1 on
                    // Calendar's zero-based month.
                    final Calendar c = Calendar.getInstance();
                    LocalDateTime localDateTime = new LocalDateTime(c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + 1), c.get(Calendar.DAY_OF_MONTH), hour, minutes);
                    DateTimeZone zone = DateTimeZone.getDefault();
                    // a picked time that falls into today's daylight saving gap does not exist, so reject it
                    if (zone.isLocalDateTimeGap(localDateTime)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Selected Time is Invalid");
                        builder.setMessage("Due to the daylight savings time adjustment on this day, the selected time is not valid.  Please select a different time (usually an hour before or after your selection).");
                        builder.setPositiveButton("OK", (dialog, i) -> {
                            // no need to do anything here
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        // Joda's DateTime constructor throws an IllegalArgumentException for a
                        // local time inside a zone gap, which is why the gap check has to come
                        // first.
                        String value = new DateTime(c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + 1), c.get(Calendar.DAY_OF_MONTH), hour, minutes).withZone(DateTimeZone.getDefault()).toString();
                        mField.setValue(value);
                        mListener.onValueChanged(mField.getFieldKey(), value);
                        setDisplayValue();
                    }
                }
            };

    /**
     * Parses the stored value, writes the parsed moment back as ISO text and shows it formatted; a
     * null value or one that fails to parse shows the placeholder. Black and grey are applied only
     * when the field has no font colour of its own.
     */
    private void setDisplayValue() {
        if (mField.getValue() != null) {
            String value = String.valueOf(mField.getValue());
            DateFormat dateFormat;
            Calendar c = Calendar.getInstance();
            try {
                c = ISODateTimeFormat.dateTimeParser().parseDateTime(value).toGregorianCalendar();
                if(c == null)
                    c = ISO8601Parser.dateOnly(value);
            } catch (Exception e) {
                // Setting c to null here, unlike in getDateOrTime, makes an unparsable value show
                // the placeholder rather than the current time.
                c = null;
                Utilities.logException(e);
            }

            if (mField.getAllowTime()) {
                if (mField.isUse24HourClock())
                    dateFormat = new SimpleDateFormat("HH:mm");
                else dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            } else {
                dateFormat = DateFormat.getDateInstance();
            }

            // store the value back as an ISO 8601 string in the default time zone; a value that
            // does not parse is kept as it is and the placeholder shows
            String isoDateTimeString = new DateTime(c).withZone(DateTimeZone.getDefault()).toString();
            if (c != null)
                mField.setValue(isoDateTimeString);

            if (c != null) {
                String dateString = dateFormat.format(c.getTime());
                mDateValue.setText(dateString);
                if(Utilities.stringIsBlank(mField.getFontColor()))
                    mDateValue.setTextColor(Color.BLACK);
            } else {
                mDateValue.setText(mField.getPlaceholderText());
                if(Utilities.stringIsBlank(mField.getFontColor()))
                    mDateValue.setTextColor(Color.GRAY);
            }
        } else {
            mDateValue.setText(mField.getPlaceholderText());
            if(Utilities.stringIsBlank(mField.getFontColor()))
                mDateValue.setTextColor(Color.GRAY);
        }
        if(mField.getLabelHidden())
            mName.setVisibility(GONE);
    }

    /**
     * Implements the listener's Boolean form, separate from View.setEnabled(boolean); only the
     * launcher and label change, so a disabled field still shows its value.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        mPickerLauncher.setEnabled(enabled);
        mName.setEnabled(enabled);
    }
}
