package com.esri.android.map.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.RangeDomain;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ArcGISEditAttributesAdapter extends ArcGISAttributesAdapter
		implements PopupValid {
	public ArcGISEditAttributesAdapter(Context context, Popup popup) {
		super(context, popup);
	}

	// number of required items pending that aren't yet valid.
	AtomicInteger pendingInvalidCount = new AtomicInteger(0);

	public Map<String, Object> getAttributes() {
		// Returns a copy that keeps insertion order, so changes callers make do not reach the
		// edited attributes.
		return new LinkedHashMap<String, Object>(mAttributes);

	}

	/**
	 * Enum representing the different controls that may be used to
	 * edit a popup attribute field.
	 */
	enum FIELD_TYPE {
		CODED_VALUE_DOMAIN, RANGE_DOMAIN, DATE, TEXT
	};

	private FIELD_TYPE resolveFieldType(Domain domain, PopupFieldInfo popupInfo,
			Field field, Object fieldValue) {
		// Without popup field info or a field, every value is edited as plain text. A coded value
		// domain takes precedence over a range domain, and a range domain on a field that is not a
		// whole number falls through to the date check or to text.
		if (popupInfo == null || field == null) {
			return FIELD_TYPE.TEXT;
		}
		FIELD_TYPE result = FIELD_TYPE.TEXT;
		int fieldType = field.getFieldType();
		if (domain != null && domain instanceof CodedValueDomain) {
			result = FIELD_TYPE.CODED_VALUE_DOMAIN;
		} else if (domain != null && domain instanceof RangeDomain
				&& (fieldType == Field.esriFieldTypeInteger || fieldType == Field.esriFieldTypeSmallInteger)) {
			// range domains are only offered as a spinner for whole-number fields
			result = FIELD_TYPE.RANGE_DOMAIN;
		} else if (fieldType == Field.esriFieldTypeDate) {
			result = FIELD_TYPE.DATE;
		}
		return result;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		PopupInfo popupInfo = mPopup.popupInfo;

		String attributeName = getAttributeName(position);
		PopupFieldInfo popupFieldInfo = null;
		Domain domain = null;
		Field fieldInfo = null;
		boolean nullable = false;
		if (popupInfo != null) {
			popupFieldInfo = popupInfo.getFieldInfo(attributeName);
			if (popupFieldInfo != null
					&& (!popupFieldInfo.isVisible() || !popupFieldInfo.isEditable())) {
				// Hidden or read-only fields produce nothing. Otherwise the label, separator and
				// control are added straight to parent in that order, and null is returned in
				// every case.
				return null;
			}

			if (popupInfo instanceof ArcGISPopupInfo) {
				ArcGISPopupInfo agsPopupInfo = (ArcGISPopupInfo) popupInfo;
				fieldInfo = agsPopupInfo.getField(attributeName);
				domain = popupFieldInfo == null ? null : mValueFormat
						.getDomain(mFeatureType, popupFieldInfo, fieldInfo);
				// True when the field does not accept null. It is passed to each control as its
				// required flag.
				nullable = fieldInfo != null && !fieldInfo.isNullable();
			}
		}
		Object fieldValue = getAttributeValue(attributeName);
		ArcGISPopupStyle mStyle = (ArcGISPopupStyle) mPopup.getLayout().getStyle();
		// add field label

		String labelText = popupFieldInfo == null ? attributeName
				: popupFieldInfo.getLabel();
		FieldLabelView label = new FieldLabelView(mContext, labelText, mStyle);
		parent.addView(label);

		// add separator

		View separator = null;
		if (mStyle.getCustomFieldSeparator() != null
				&& mStyle.getCustomFieldSeparator().getParent() == null) {
			separator = mStyle.getCustomFieldSeparator();
		} else {
			separator = new SeparatorView(mContext, mStyle);
		}
		parent.addView(separator);

		FIELD_TYPE fieldType = resolveFieldType(domain, popupFieldInfo,
				fieldInfo, fieldValue);
		View control = null;
		switch (fieldType) {
		case CODED_VALUE_DOMAIN:
			AttributeValueSpinner spinner = new AttributeValueSpinner(mContext,
					attributeName, nullable);
			Map<String, String> codedValues = ((CodedValueDomain) domain)
					.getCodedValues();

			CodedValueSpinnerAdapter adapter = new CodedValueSpinnerAdapter(
					codedValues);
			spinner.setAdapter(adapter);
			// A null or unmatched value selects the index one past the last code, which shows as
			// blank.
			int selectedIndex = adapter.getPosition(fieldValue == null ? null
					: fieldValue.toString());
			spinner.setSelection(selectedIndex);

			// A missing value counts as invalid only when the field is required.
			if (fieldValue == null || String.valueOf(fieldValue).length() == 0) {
				spinner.updateValidity(true);
			}
			control = spinner;
			break;

		case RANGE_DOMAIN:

			AttributeValueSpinner spinner2 = new AttributeValueSpinner(mContext,
					fieldInfo == null ? attributeName : fieldInfo.getAlias(), nullable);
			double min = domain == null ? Double.MIN_VALUE
					: ((RangeDomain) domain).getMinValue();
			double max = domain == null ? Double.MAX_VALUE
					: ((RangeDomain) domain).getMaxValue();

			// One entry per whole number from min to max inclusive. With min 1 and max 5 the
			// entries are "1" to "5", and a stored value of 3 selects index 2.
			String[] range = new String[(int) (max - min + 1)];
			for (int i = 0; i < max - min + 1; i++) {
				range[i] = Integer.toString((int) (min + i));
			}
			RangeSpinnerAdapter rangeAdapter = new RangeSpinnerAdapter(range);

			spinner2.setAdapter(rangeAdapter);

			if (fieldValue != null) {

				double fieldValueDouble = Double.parseDouble(fieldValue
						.toString());

				spinner2.setSelection((int) (fieldValueDouble - min));
			} else {
				spinner2.updateValidity(true);
			}
			control = spinner2;
			break;
		case DATE:
			// display range to the user if available
			DateButton button = new DateButton(mContext, attributeName,
					nullable);

			if (domain != null && domain instanceof RangeDomain) {
				// Range domain bounds are cast to epoch milliseconds and are enforced only when a
				// day is picked in the dialog.
				button.setMinDate((long) ((RangeDomain) domain).getMinValue());
				button.setMaxDate((long) ((RangeDomain) domain).getMaxValue());
			}
			if (fieldValue != null) {
				try {
					// The value must be epoch milliseconds as a long. A value that does not parse
					// leaves the button blank and does not mark it invalid.
					Long l = Long.parseLong(fieldValue.toString());
					button.setDate(l);
				} catch (NumberFormatException nfe) {

				}
			} else {
				button.updateValidity(true);
			}
			control = button;
			break;
		default:
			// With no field info the type is 60, which matches no numeric case in ArcGISEditText
			// and so gets a plain text watcher. The length -1 adds no length filter.
			ArcGISEditText editText = new ArcGISEditText(mContext,
					attributeName,
					fieldInfo == null ? 60 : fieldInfo
							.getFieldType(), fieldInfo == null ? -1 : fieldInfo
							.getLength(), nullable);
			String initValue = fieldValue == null ? null : String
					.valueOf(fieldValue);
			// Loading the initial value is suppressed so the listener is not told the popup was
			// modified. The watcher still stores the parsed value and updates validity for
			// non-empty text.
			editText.setTextQuietly(initValue, true);
			if (initValue == null || initValue.length() == 0) {
				editText.updateValidity(true);
			}
			control = editText;
			break;
		}

		parent.addView(control);
		return null;
	}

	/**
	 * A button used to edit an attribute field of type date. When clicked, a
	 * {@link DateTimePickerDialog} is displayed allowing the user to
	 * specify a date and time.
	 */
	protected class DateButton extends Button implements
			ArcGISPopupStyle.IPopupStylable {
		String fieldName = null;
		boolean required;
		/**
		 * Long.MAX_VALUE marks that no date has been set.
		 */
		long date = Long.MAX_VALUE; // not initialized to any date
		DateTimePickerDialog dialog;
		boolean invalid;

		/**
		 * 
		 * @param context
		 *            context for this control
		 * @param fieldName
		 *            a date field associated with this button
		 * @param required
		 *            a boolean specifying whether a value for this field is
		 *            required
		 */
		public DateButton(Context context, String fieldName, boolean required) {
			super(context);
			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout().getStyle();
			this.fieldName = fieldName;
			this.required = required;
			setGravity(Gravity.LEFT);
			setPadding(10, 0, 0, 0);
			setGravity(Gravity.CENTER_VERTICAL);
			setHint(Popup.getPopupString("ags_enter_a_date", "Enter a date",
					context));
			dialog = new DateTimePickerDialog(getContext(), this.fieldName);
			dialog.setPositiveListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					long time = dialog.getTimeMillis();
					// update the map of edited attributes
					ArcGISEditAttributesAdapter.this.mAttributes.put(fieldName, time);
					long oldTime = date;
					DateButton.this.setDate(time);
					if (mPopup.getPopupListener() != null && time != oldTime) {
						mPopup.getPopupListener().onPopupModified();
					}
					// once a date has been chosen the field is no longer required
					DateButton.this.updateValidity(false);
					DateButton.this.required = false;
					dialog.dismiss();

				}

			});

			dialog.setNegativeListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}

			});
			this.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (dialog != null) {
						dialog.show();
						// The dialog builds its pickers in onCreate, which runs on the first
						// show(), so show() must come before setTimeMillis() or the pickers are
						// not there yet. A date of Long.MAX_VALUE means no date has been set, and
						// the picker then opens at the current time.
						dialog.setTimeMillis(date == Long.MAX_VALUE ? System
								.currentTimeMillis() : date);
					}
				}
			});
			applyStyle(style, STYLE_ELEMENT.FIELD_VALUE);
			style.registerStylable(this);
		}

		/**
		 * Updates the validity state of this control if it's required. Updates
		 * the state of the parent Popup to reflect the valid state. If the
		 * pendingInvalidCount transitions from positive to zero or vice versa,
		 * the popup is notified of the event.
		 * 
		 * @param value
		 */
		void updateValidity(boolean value) {
			// The shared count goes up or down only when this control's own flag flips, so
			// repeated calls with the same value leave it unchanged. The listener hears about
			// validity only on the 0 to 1 step (popup becomes invalid) and the 1 to 0 step (popup
			// becomes valid). Passing true means the value is missing, and it counts only when the
			// field is required.
			boolean previousValue = invalid;
			invalid = required && value;
			if (invalid != previousValue) {
				if (invalid) {
					synchronized (pendingInvalidCount) {
						if (pendingInvalidCount.incrementAndGet() == 1) {
							if (mPopup.getPopupListener() != null) {
								mPopup.getPopupListener()
										.onPopupValidityChanged(false);
							}
						}
					}
				} else {
					synchronized (pendingInvalidCount) {
						if (pendingInvalidCount.decrementAndGet() == 0) {
							if (mPopup.getPopupListener() != null) {
								mPopup.getPopupListener()
										.onPopupValidityChanged(true);
							}
						}
					}
				}
			}
		}

		/**
		 * 
		 * @return true if the field associated with this control is required
		 *         and has no user-specified value; false otherwise.
		 */
		public boolean getRequiredState() {
			return invalid;
		}

		/**
		 * Set the value for this date button to the given date and updates the
		 * text of the button.
		 * 
		 * @param date
		 */
		public void setDate(long date) {
			this.date = date;
			setText(mValueFormat.formatValue(mFeatureType, new Long(date),
					mPopup.popupInfo.getFieldInfo(fieldName)));
		}

		public long getDate() {
			return date;
		}

		long getMinDate() {
			return this.dialog.getMinDate();
		}

		void setMinDate(long minTimeMillis) {
			this.dialog.setMinDate(minTimeMillis);
		}

		long getMaxDate() {
			return this.dialog.getMaxDate();
		}

		void setMaxDate(long maxTimeMillis) {
			this.dialog.setMaxDate(maxTimeMillis);
		}

		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(STYLE_ELEMENT.FIELD_VALUE);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT element) {
			setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					style.getFieldValueFontSize());
			setTypeface(style.getFieldValueFontType(),
					style.getFieldValueFontStyle());
			setTextColor(style.getFieldValueColor());
		}

	}

	/**
	 * Dialog for displaying a DatePicker and a Timepicker widget. The dialog
	 * layout contains two buttons - a positive and negative button for
	 * confirming or canceling a date. An instance of this class is created for
	 * each {@link DateButton}
	 */
	private class DateTimePickerDialog extends Dialog implements
			DatePicker.OnDateChangedListener {
		private DatePicker datePicker;
		private TimePicker timePicker;
		private Button positiveButton;
		private Button negativeButton;
		private View.OnClickListener positiveListener;
		private View.OnClickListener negativeListener;
		/**
		 * Long.MIN_VALUE and Long.MAX_VALUE mean no bound. onDateChanged checks for exactly these
		 * values.
		 */
		private long minDate = Long.MIN_VALUE;
		private long maxDate = Long.MAX_VALUE;

		private Calendar calendar;

		/**
		 * Constructs a DatePickerDialog
		 * 
		 * @param context
		 *            - application context associated with this dialog
		 * @param fieldName
		 *            - the name of the date field that this dialog is used for.
		 */
		public DateTimePickerDialog(Context context, String fieldName) {
			super(context);
			super.setTitle(fieldName);
		}

		/**
		 * Builds the date and time pickers and the two buttons of the dialog.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			ScrollView scrollView = new ScrollView(getContext());
			LinearLayout container = new LinearLayout(getContext());
			container.setOrientation(LinearLayout.VERTICAL);
			datePicker = new DatePicker(getContext());
			timePicker = new TimePicker(getContext());
			LinearLayout group = new LinearLayout(getContext());
			group.setOrientation(LinearLayout.HORIZONTAL);
			positiveButton = new Button(getContext());
			positiveButton.setText(android.R.string.ok);
			negativeButton = new Button(getContext());
			negativeButton.setText(android.R.string.cancel);
			// The listeners are read only when the dialog is first created, so setPositiveListener
			// and setNegativeListener must be called before the first show() to have any effect.
			positiveButton.setOnClickListener(positiveListener);
			negativeButton.setOnClickListener(negativeListener);
			container
					.addView(datePicker, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			container
					.addView(timePicker, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			group.addView(positiveButton, params);
			group.addView(negativeButton, params);
			container.addView(group, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			scrollView.addView(container);

			this.setContentView(scrollView);
		}

		/**
		 * Sets the listener for the positive button associated with this dialog.
		 * 
		 * @param l
		 *            - listener object for the positive button
		 */
		public void setPositiveListener(View.OnClickListener l) {
			positiveListener = l;
		}

		/**
		 * Sets the listener for the negative button associated with this dialog.
		 * 
		 * @param l
		 *            - listener object for the negative button
		 */
		public void setNegativeListener(View.OnClickListener l) {
			negativeListener = l;
		}

		/**
		 * 
		 * @return the date and time represented by this dialog in milliseconds
		 *         since January 1, 1970 00:00:00.0 UTC
		 */
		public long getTimeMillis() {
			// Before setTimeMillis or a date change creates the calendar, this returns the current
			// time.
			if (calendar != null && timePicker != null) {
				calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			}
			return calendar == null ? System.currentTimeMillis() : calendar
					.getTimeInMillis();
		}

		/**
		 * Sets the date and time for this dialog.
		 * 
		 * @param timeMillis
		 *            - the date and time to initialize this dialog with,
		 *            specified in number of milliseconds since January 1, 1970
		 *            00:00:00.0 UTC
		 */
		public void setTimeMillis(long timeMillis) {
			if (calendar == null) {
				calendar = Calendar.getInstance();
			}
			calendar.setTimeInMillis(timeMillis);
			// Passing this as the listener routes later day changes through onDateChanged, where
			// the bounds are checked.
			datePicker.init(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), this);

			timePicker.setCurrentHour(new Integer(calendar
					.get(Calendar.HOUR_OF_DAY)));
			timePicker
					.setCurrentMinute(new Integer(calendar.get(Calendar.MINUTE)));
		}

		/**
		 * 
		 * @return the minimum date represented by this dialog if set; otherwise
		 *         Long.MIN_VALUE.
		 */
		long getMinDate() {
			return minDate;
		}

		/**
		 * Sets the minimum date of this dialog.
		 * 
		 * @param minDate
		 *            - the minimum date GMT time represented by this dialog in
		 *            millisecond units since January 1, 1970 00:00:00.0 UTC.
		 */
		void setMinDate(long minDate) {
			this.minDate = minDate;
		}

		/**
		 * 
		 * @return the maximum date represented by this dialog if set; otherwise
		 *         Long.MAX_VALUE
		 */
		long getMaxDate() {
			return maxDate;
		}

		/**
		 * Sets the maximum date of this dialog.
		 * 
		 * @param maxDate
		 *            - the maximum date represented by this dialog in
		 *            millisecond units since January 1, 1970 00:00:00.0 UTC.
		 */
		void setMaxDate(long maxDate) {
			this.maxDate = maxDate;
		}

		/*
		 * Listener responsible for updating the calendar based on the date
		 * specified in the DatePicker widget
		 */
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (calendar == null) {
				calendar = Calendar.getInstance();
			}
			// Only year, month and day are replaced, so the hour and minute already in the
			// calendar are kept.
			calendar.set(year, monthOfYear, dayOfMonth);

			// check for min and max dates.
			if (maxDate < Long.MAX_VALUE
					&& maxDate < calendar.getTimeInMillis()) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(maxDate);

				Toast.makeText(
						getContext(),
						(Popup.getPopupString("ags_cannot_exceed_maximum_date",
								mContext))
								+ ": "
								+ ArcGISValueFormat.dateFormat.format(c
										.getTime()), Toast.LENGTH_SHORT).show();
				calendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH), this);
			} else if (minDate > Long.MIN_VALUE
					&& minDate > calendar.getTimeInMillis()) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(minDate);

				Toast.makeText(
						getContext(),
						(Popup.getPopupString("ags_cannot_exceed_minimum_date",
								mContext))
								+ ": "
								+ ArcGISValueFormat.dateFormat.format(c
										.getTime()), Toast.LENGTH_SHORT).show();
				calendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH), this);
			}
		}

	}

	/**
	 * An edit text view for editing integer, short or string values.
	 */
	public class ArcGISEditText extends EditText implements
			ArcGISPopupStyle.IPopupStylable {
		EditTextBackgroundDrawable background;
		boolean required;
		boolean suppressNextChange;

		public ArcGISEditText(Context context, String fieldName, int fieldType,
				int fieldLength, boolean required) {
			super(context);
			this.required = required;
			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout()
					.getStyle();
			this.setSingleLine();
			// A length filter is added only for positive lengths, so -1 or 0 leaves input
			// unlimited.
			if (fieldLength > 0) {
				this.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						fieldLength) });
			}

			background = new EditTextBackgroundDrawable();
			this.setBackgroundDrawable(background);

			this.setPadding(11, 13, 10, 14);
			Linkify.addLinks(this, Linkify.WEB_URLS);
			switch (fieldType) {
			case Field.esriFieldTypeInteger:
			case Field.esriFieldTypeSmallInteger: // whole-number field types
				setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED);
				addTextChangedListener(new NumericTextWatcher(fieldName,
						fieldType));
				setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						// When focus leaves, a lone '-' is cleared and stored as null, because it
						// does not parse as a number.
						if (!hasFocus) {
							// a lone '-' character is not a number, so the
							// field is cleared instead of set.
							if (getText().length() == 1
									&& getText().charAt(0) == '-') {
								setText("");
								ArcGISEditAttributesAdapter.this.mAttributes.put(fieldName, null);
							}

							// reset validity state when focus is lost.
							if (getText() != null
									&& getText().toString().trim().length() > 0) {
								updateValidity(false);

							}
						}
					}
				});
				break;
			case Field.esriFieldTypeDouble:
			case Field.esriFieldTypeSingle: // allows negative signed decimal values
				addTextChangedListener(new NumericTextWatcher(fieldName,
						fieldType));
				setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			default:
				// plain text watcher
				addTextChangedListener(new PlainTextWatcher(fieldName, fieldType));
				break;
			}
			applyStyle(style, STYLE_ELEMENT.FIELD_VALUE);

			style.registerStylable(this);
		}

		/**
		 * Convenience method for updating the text of this EditText without
		 * notifying the PopupListener. This is done by setting
		 * suppressNextChange to ensure that the next change is not propagated
		 * to PopupListener if suppress is true.
		 * 
		 * @param text
		 */
		void setTextQuietly(String text, boolean suppress) {
			// The flag is consumed by the next onTextChanged, whether or not it was suppressed.
			this.suppressNextChange = suppress;
			setText(text);
		}

		/**
		 * Updates the validity state of this control if it's required. Updates
		 * the state of the parent Popup to reflect the valid state. If the
		 * pendingInvalidCount transitions from positive to zero or vice versa,
		 * the popup is notified of the event.
		 * 
		 * @param value
		 */
		void updateValidity(boolean value) {
			boolean previousValue = background.invalid;
			background.invalid = required && value;
			if (background.invalid != previousValue) {
				if (background.invalid) {
					synchronized (pendingInvalidCount) {
						if (pendingInvalidCount.incrementAndGet() == 1) {
							if (mPopup.getPopupListener() != null) {
								mPopup.getPopupListener()
										.onPopupValidityChanged(false);
							}
						}
					}
				} else {
					synchronized (pendingInvalidCount) {
						if (pendingInvalidCount.decrementAndGet() == 0) {
							if (mPopup.getPopupListener() != null) {
								mPopup.getPopupListener()
										.onPopupValidityChanged(true);
							}
						}
					}
				}
			}
		}

		/**
		 * 
		 * @return the validity state of this control.
		 */
		public boolean getRequiredState() {
			return this.background.invalid;
		}

		private abstract class ValueTextWatcher implements TextWatcher {
			String attributeName;
			int type;

			public ValueTextWatcher(String name, int fieldType) {
				attributeName = name;
				type = fieldType;
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			/**
			 * Numeric text that does not parse, such as "" or "-", is stored as null. Plain text
			 * is stored as typed, so an empty field stores "".
			 */
			protected void storeValue(String value) {
				Object fieldValue = null;
				switch (type) {
				case Field.esriFieldTypeInteger:
				case Field.esriFieldTypeSmallInteger:
					try {
						fieldValue = Integer.valueOf(value);
					} catch (NumberFormatException nfe) {

					}
					break;
				case Field.esriFieldTypeDouble:
				case Field.esriFieldTypeSingle:
					try {
						fieldValue = Double.valueOf(value);
					} catch (NumberFormatException nfe) {
					}
					break;
				default:
					fieldValue = value;
				}
				ArcGISEditAttributesAdapter.this.mAttributes.put(attributeName, fieldValue);
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// With no listener the else branch runs, which also clears a pending suppress
				// flag.
				if (mPopup.getPopupListener() != null && !suppressNextChange) {
					mPopup.getPopupListener().onPopupModified();
				} else {
					suppressNextChange = false;
				}
			}

		};

		private class NumericTextWatcher extends ValueTextWatcher {
			public NumericTextWatcher(String name, int fieldType) {
				super(name, fieldType);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Short clamp by round trip: "40000" parses to 40000, its shortValue is -25536,
				// the difference is nonzero, so the text becomes "32767". Text too long even for
				// an int goes to the catch and is clamped the same way. A lone "-" is left alone
				// so a negative number can still be typed.
				if (type == 20 && s.length() > 0) {
					// clamp values outside the short range to its bounds.
					try {
						Integer value = Integer.valueOf(s.toString());
						Short shortValue = value.shortValue();
						if (value - shortValue != 0) {
							if (s.toString().startsWith("-")) {
								if (s.length() > 1) {
									ArcGISEditText.this
											.setText(Short
													.toString(Short.MIN_VALUE));
								}
							} else {
								ArcGISEditText.this.setText(Short
										.toString(Short.MAX_VALUE));
							}
						}
					} catch (NumberFormatException nfe) {
						if (s.toString().startsWith("-")) {
							if (s.length() > 1) {
								ArcGISEditText.this.setText(Short
										.toString(Short.MIN_VALUE));
							}
						} else {
							ArcGISEditText.this.setText(Short
									.toString(Short.MAX_VALUE));
						}
					}
				} else if (type == 10 && s.length() > 0) {
					try {
						// clamp values outside the int range to its bounds.
						Integer.valueOf(s.toString());
					} catch (NumberFormatException e) {
						if (s.toString().startsWith("-")) {
							if (s.length() > 1) {
								ArcGISEditText.this.setText(Integer
										.toString(Integer.MIN_VALUE));
							}
						} else {
							ArcGISEditText.this.setText(Integer
									.toString(Integer.MAX_VALUE));
						}
					}
				}
				if (s.length() <= 0) {
					ArcGISEditText.this.updateValidity(true);
				} else {
					ArcGISEditText.this.updateValidity(false);
				}
				// Reads the widget's current text rather than s, because a clamp above may have
				// replaced the content through a nested setText. The nested call runs this watcher
				// again, and that pass ends because the clamped value is in range.
				super.storeValue(ArcGISEditText.this.getText().toString());
			}

		};

		private class PlainTextWatcher extends ValueTextWatcher {
			public PlainTextWatcher(String name, int fieldType) {
				super(name, fieldType);
			}

			public void afterTextChanged(Editable s) {
				super.storeValue(s.toString());
				if (s.length() <= 0) {
					ArcGISEditText.this.updateValidity(true);
				} else {
					ArcGISEditText.this.updateValidity(false);
				}
			}
		};

		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(STYLE_ELEMENT.FIELD_VALUE);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT element) {
			setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					style.getFieldValueFontSize());
			setTypeface(style.getFieldValueFontType(),
					style.getFieldValueFontStyle());
			setTextColor(style.getFieldValueColor());

		}
	}

	/**
	 * A spinner button for editing attribute fields that have either coded
	 * domains of range domains.
	 */
	protected class AttributeValueSpinner extends Spinner {
		SpinnerBackgroundDrawable background;
		String fieldName;
		boolean required;

		public AttributeValueSpinner(Context context, String name,
				boolean required) {
			super(context);

			this.setPadding(1, 1, 40, 1);
			this.required = required;
			this.setMinimumHeight(getPaddingInPixels());
			background = new SpinnerBackgroundDrawable();
			this.setBackgroundDrawable(background);

			final ArcGISPopupInfo popupInfo = mPopup.popupInfo instanceof ArcGISPopupInfo ? (ArcGISPopupInfo) mPopup.popupInfo
					: new ArcGISPopupInfo(mPopup.popupInfo);

			fieldName = name;
			Field field = popupInfo == null ? null : popupInfo.getField(name);
			setPrompt(field != null ? field.getAlias() : name);
			setOnItemSelectedListener(new OnItemSelectedListener() {
				// This is read when the listener is built, before any adapter is set, so it can be
				// -1. The cancel branch maps -1 to 0.
				int selectedPosition = getSelectedItemPosition();
				private boolean firstSelection = true;

				@SuppressWarnings({ "rawtypes", "unchecked" })
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						final int position, long id) {

					// The first callback is the spinner reporting its initial selection after
					// layout. It only records that position, so loading a value is not taken as a
					// user edit.
					if (firstSelection) {
						selectedPosition = position;
						firstSelection = false;
						return;
					}
					// avoid spuriously sending out updating unless the
					// selection has actually changed
					if (selectedPosition == position) {
						return;
					}
					// Changing the type id field asks for confirmation first, because on confirm
					// the template prototype values overwrite attributes. On cancel the previous
					// selection is restored.
					if (popupInfo != null
							&& fieldName.equals(popupInfo.getTypeIdField())) {
						DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									updateValidity(false);
									selectedPosition = position;
									// update the attributes map
									ArcGISEditAttributesAdapter.this.mAttributes
											.put(fieldName,
													getAdapter().getItem(
															position));

									// Requires the spinner's adapter to be a
									// CodedValueSpinnerAdapter, because the code is used to look
									// up the feature type.
									String code = ((CodedValueSpinnerAdapter) getAdapter())
											.getItem(position);
									FeatureType type = popupInfo
											.getType(code);
									if (type != null) {
										mFeatureType = type;
										for (FeatureTemplate template : type
												.getTemplates()) {
											// Only the template whose name matches the type name,
											// ignoring case, is applied. Null prototype values are
											// skipped, so they never clear an existing attribute.
											if (template
													.getName()
													.equalsIgnoreCase(
															type.getName())) {
												Map<String, Object> prototype = template
														.getPrototype();
												// update the attributes map
												for (String key : prototype
														.keySet()) {
													Object value = prototype
															.get(key);
													if (value != null) {
														ArcGISEditAttributesAdapter.this.mAttributes.put(key,
																value);
													}
												}
												// The title symbol and the attribute list are
												// refreshed so they show the new type.
												View titleView = mPopup
														.getLayout()
														.getTitleView();
												if (titleView instanceof ArcGISTitleView) {
													((ArcGISTitleView) titleView).symbol = popupInfo
															.createSymbolFromTemplate(template);
													((ArcGISTitleView) titleView)
															.refresh();
												}
												View attributesView = mPopup
														.getLayout()
														.getAttributesView();
												if (attributesView instanceof PopupRefreshable) {
													((PopupRefreshable) attributesView)
															.refresh();
												}
											}
										}
									}
									if (mPopup.getPopupListener() != null) {
										mPopup.getPopupListener()
												.onPopupModified();
									}
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									if (selectedPosition == -1) {
										selectedPosition = 0;
									}
									AttributeValueSpinner.this
											.setSelection(selectedPosition);
									break;
								}

							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						String title = Popup.getPopupString(
								"ags_changing_feature_type",
								"Changing Feature Type", mContext);
						String message = Popup.getPopupString(
								"ags_apply_feature_type_change",
								"You are changing the feature type, which may potentially overwrite some field values, Are you sure you want to do this?",
								mContext);
						String yes = Popup.getPopupString("ags_yes", "Yes",
								mContext);
						String no = Popup.getPopupString("ags_no", "No",
								mContext);
						builder.setTitle(title).setMessage(message)
								.setPositiveButton(yes, alertListener)
								.setNegativeButton(no, alertListener).show();
					} else {
						// A field that is not the type id applies the new value at once, with no
						// confirmation.
						updateValidity(false);
						selectedPosition = position;
						// update the attributes map
						ArcGISEditAttributesAdapter.this.mAttributes.put(fieldName, getAdapter()
								.getItem(position));
						if (mPopup.getPopupListener() != null) {
							mPopup.getPopupListener().onPopupModified();
						}
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}

		/**
		 * Updates the validity state of this control if it's required. Updates
		 * the state of the parent Popup to reflect the valid state. If the
		 * pendingInvalidCount transitions from positive to zero or vice versa,
		 * the popup is notified of the event.
		 * 
		 * @param value
		 */
		void updateValidity(boolean value) {
			boolean previousValue = background.invalid;
			background.invalid = required && value;
			if (background.invalid != previousValue) {
				if (background.invalid) {
					synchronized (pendingInvalidCount) {
						// indicate start of an invalid state
						if (pendingInvalidCount.incrementAndGet() == 1) {
							if (mPopup.getPopupListener() != null) {
								mPopup.getPopupListener()
										.onPopupValidityChanged(false);
							}
						}
					}
				} else {
					synchronized (pendingInvalidCount) {
						// indicate end of an invalid state
						if (pendingInvalidCount.decrementAndGet() == 0) {
							if (mPopup.getPopupListener() != null) {
								mPopup.getPopupListener()
										.onPopupValidityChanged(true);
							}
						}
					}
				}
			}
		}

		public boolean getRequiredState() {
			return this.background.invalid;
		}
	}

	/**
	 * Simple {@link android.widget.SpinnerAdapter} that displays a range of
	 * values.
	 */
	protected class RangeSpinnerAdapter extends BaseAdapter {
		private String[] values;

		/**
		 * Constructs a {@link RangeSpinnerAdapter} instance from the given
		 * range of values
		 * 
		 * @param values
		 *            list of values to be displayed by this adapter.
		 */
		public RangeSpinnerAdapter(String[] values) {
			setValues(values);
		}

		/**
		 * Sets the list values for this adapter
		 * 
		 * @param values
		 */
		public void setValues(String[] values) {
			// A null array becomes an empty range instead of a null field, so getCount stays
			// defined.
			if (values != null) {
				this.values = new String[values.length];
				System.arraycopy(values, 0, this.values, 0, values.length);
			} else {
				this.values = new String[0];
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextViewSpinner result = null;
			if (convertView != null && convertView instanceof TextViewSpinner) {
				result = (TextViewSpinner) convertView;
			} else {
				result = new TextViewSpinner(mContext);
			}
			result.setText(getItem(position));
			return result;
		}

		public long getItemId(int position) {
			// Positions past the end give -1 for the id and null for the item.
			return position >= getCount() ? -1 : position;
		}

		public String getItem(int position) {
			return position >= getCount() ? null : values[position];
		}

		@Override
		public int getCount() {

			return values.length;
		}
	}

	/**
	 * Simple {@link android.widget.SpinnerAdapter} for displaying items for a
	 * coded value domain.
	 */
	protected class CodedValueSpinnerAdapter implements SpinnerAdapter {
		LinkedHashMap<String, String> codedValues;
		private String[] codes;

		/**
		 * Constructs a {@link CodedValueSpinnerAdapter} from the given mapping
		 * of keys to coded values
		 * 
		 * @param codedValues
		 *            a collection of codes to coded values.
		 */
		public CodedValueSpinnerAdapter(Map<String, String> codedValues) {
			if (codedValues == null) {
				this.codedValues = new LinkedHashMap<String, String>(0);
			} else {
				this.setKeyValues(codedValues);
			}
		}

		public void setKeyValues(Map<String, String> codedValues) {
			if (this.codedValues == null) {
				this.codedValues = new LinkedHashMap<String, String>(
						codedValues == null ? 0 : codedValues.size());
			} else {
				this.codedValues.clear();
			}
			if (codedValues != null) {
				this.codedValues.putAll(codedValues);
			}
			// The codes array is a snapshot of the key order. It must be rebuilt after every
			// change to codedValues, and getItem and getCount read only this array.
			codes = this.codedValues.keySet().toArray(new String[0]);
		}

		/**
		 * Returns the list position of the given key.
		 * 
		 * @param key
		 * @return the number of codes if there is no coded value for the given
		 *         key; otherwise the list position of the key specified in a
		 *         list representation of the keys.
		 */
		public int getPosition(String key) {
			// Unknown and null keys both return the count. For codes A, B, C, the key "B" gives 1
			// and the key "Z" gives 3, one past the last item.
			int i = -1;
			for (String code : codedValues.keySet()) {
				i++;
				if (code.equals(key)) {
					return i;
				}
			}
			return i + 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextViewSpinner result = null;
			if (convertView != null && convertView instanceof TextViewSpinner) {
				result = (TextViewSpinner) convertView;
			} else {
				result = new TextViewSpinner(mContext);
				result.setPadding(11, 13, 10, 14);
			}
			// A position at or past the count shows empty text. This is the position getPosition
			// returns for a value with no code.
			if (position >= getCount()) {
				result.setText(null);
			} else {
				result.setText(codedValues.get(getItem(position)));
			}
			return result;
		}

		public long getItemId(int position) {
			return position >= getCount() ? -1 : position;
		}

		public String getItem(int position) {
			return position >= getCount() ? null : codes[position];
		}

		public int getCount() {

			return codes.length;
		}

		/**
		 * Observers are not kept, so a later setKeyValues does not redraw a spinner that already
		 * uses this adapter.
		 */
		public void registerDataSetObserver(DataSetObserver observer) {
			// not implemented
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			// not implemented
		}

		public boolean hasStableIds() {
			return false;
		}

		public int getItemViewType(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextViewSpinner result = null;
			if (convertView != null && convertView instanceof TextViewSpinner) {
				result = (TextViewSpinner) convertView;
			} else {
				result = new TextViewSpinner(mContext);
			}
			result.setText(codedValues.get(getItem(position)));
			return result;
		}
	}

	/**
	 * TextView used for displaying spinner-able items. This {@link TextView}
	 * automatically applies the Popup style attributes defined by the
	 * {@link ArcGISPopupStyle} it's parent Popup.
	 */
	protected class TextViewSpinner extends TextView implements
			ArcGISPopupStyle.IPopupStylable {
		/**
		 * Constructs a TextViewSpinner using the given context.
		 * 
		 * @param context
		 */
		public TextViewSpinner(Context context) {
			super(context);
			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout().getStyle();
			this.setPadding(10, 0, 10, 0);
			setHeight(getPaddingInPixels());
			this.setGravity(Gravity.CENTER_VERTICAL);
			setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, getPaddingInPixels()));

			applyStyle(style, null);
			style.registerStylable(this);
		}

		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT element) {
			setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					style.getFieldValueFontSize());
			setTypeface(style.getFieldValueFontType(),
					style.getFieldValueFontStyle());
			setTextColor(style.getFieldValueColor());
		}

	}

	/**
	 * Standard {@link ShapeDrawable} used for drawing the background of an
	 * {@link EditText} object. This <code>drawable</code> fills its bounds with
	 * the color of the parent Popup's background and draws the left, bottom and
	 * right edges in the field value font color defined by the Popup's
	 * {@link ArcGISPopupStyle}, or in red with an exclamation mark when invalid.
	 */
	protected class EditTextBackgroundDrawable extends ShapeDrawable {
		public static final int STROKE_WIDTH = 2;
		boolean invalid = false;

		public EditTextBackgroundDrawable() {
			super(new RectShape());
		}

		@Override
		public void draw(Canvas canvas) {
			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout()
					.getStyle();
			Paint rectPaint = new Paint();
			Rect rect = getBounds();
			RectF rectF = new RectF(rect.left, rect.top, rect.right, rect.bottom);
			rectPaint.setAntiAlias(true);
			rectPaint.setColor(style.getPopupBackgroundColor());
			rectPaint.setStyle(Paint.Style.FILL);
			// fill rect
			canvas.drawRect(rectF, rectPaint);
			rectPaint.setStrokeWidth(STROKE_WIDTH);
			rectPaint.setAntiAlias(true);
			if (invalid) {
				rectPaint.setColor(Color.RED);
			} else {
				rectPaint.setColor(style.getFieldValueColor());
			}
			rectPaint.setStyle(Paint.Style.STROKE);
			// draw bottom, right, left lines
			int height = (rect.bottom - rect.top) / 3;
			// left
			canvas.drawLine(rect.left, rect.bottom - height, rect.left,
					rect.bottom, rectPaint);
			// bottom
			canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom,
					rectPaint);
			// right
			canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom
					- height, rectPaint);
			if (invalid) {

				// draw an exclamation mark in the lower right corner if
				// required.
				Paint textPaint = new Paint();
				textPaint.setColor(Color.RED);
				textPaint.setAntiAlias(true);
				textPaint.setStyle(Paint.Style.STROKE);
				textPaint.setTextAlign(Paint.Align.LEFT);
				textPaint.setTextSize(height * 2);
				textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
				canvas.drawText("!", rect.right - 20, rect.bottom - height,
						textPaint);
			}
		}
	}

	/**
	 * An EditTextBackgroundDrawable modified to support drawing a spinner
	 * button i.e., a filled triangle in the bottom right corner.
	 * <p>
	 * The triangle is drawn in the field value font color defined by the
	 * Popup's style.
	 * </p>
	 * <p>
	 * To indicate an invalid state, the button's parts are displayed in red.
	 * </p>
	 */
	protected class SpinnerBackgroundDrawable extends
			EditTextBackgroundDrawable {
		protected SpinnerBackgroundDrawable() {
			super();
		}

		public void draw(Canvas canvas) {
			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout()
					.getStyle();
			Paint paint = new Paint();
			Rect rect = getBounds();
			// The base drawable paints the fill and edges first, so the triangle is drawn on top
			// of them.
			super.draw(canvas);
			Path triangle = new Path();
			paint.setStyle(Paint.Style.FILL);
			if (invalid) {
				paint.setColor(Color.RED);
			} else {
				paint.setColor(style.getFieldValueColor());
			}
			// The triangle's legs are a third of the height minus 2. For 48 pixels that is 14,
			// giving corners at (right-2, bottom-2), (right-2, bottom-14) and (right-14,
			// bottom-2).
			int height = (rect.bottom - rect.top) / 3;
			height -= 2;
			triangle.moveTo(rect.right - 2, rect.bottom - 2);
			triangle.lineTo(rect.right - 2, rect.bottom - height);
			triangle.lineTo(rect.right - height, rect.bottom - 2);
			triangle.close();
			canvas.drawPath(triangle, paint);
		}
	}

	@Override
	public boolean isValid() {
		// The popup is valid only when no required control is currently flagged.
		return this.pendingInvalidCount.get() == 0;
	}

	@Override
	public void refresh() {
		// Only the shared count is reset. Each control keeps its own invalid flag.
		this.pendingInvalidCount.set(0);
	}
}
