package com.esri.map.popup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * A calendar popup date selection widget. This component serves two purposes; a button to spawn a frameless window
 * calendar widget which allows the user to pick a date and as an opaque component to display the currently selected
 * date.
 */
class PopupCalendar extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * The calendar control is built on top of the advanced calendar widget. It is created on first display and reused.
	 */
	protected JCalendar calendar;
	/**
	 * Storage for the time in milliseconds since 1970-01-01. Typically a getTimeInMillis() call is made on a specific
	 * calendar object for this to be set.
	 */
	protected long dateMillis = 0;
	/**
	 * The container dialog which is used to display the calendar. This dialog is reused each time
	 */
	protected JDialog dialog;
	/**
	 * The callback responsible for date formatting
	 */
	private DateFormatCallback formatCallback;
	/**
	 * An optional callback handler which is notified when the date has changed on this calendar control
	 */
	protected DateSetCallback dateSetCallback;
	/**
	 * The label responsible for displaying the selected date as a formatted string
	 */
	private JLabel label;
	/**
	 * Storage for visibility detection of the popup calendar dialog. The dialog is closed when it loses focus.
	 */
	protected boolean popupVisible;
	protected boolean flag;
	/**
	 * An optional save/cancel event handler which responds to the calendar dialog exit buttons
	 */
	private PopupCalendar.CalendarCloseHandler closeHandler = new CalendarCloseHandler() {
		
		@Override
		public void save()
		{
			closeCalendar(true);
		}
		
		@Override
		public void cancel()
		{
			closeCalendar(false);
		}
	};
	
	/**
	 * The format callback interface 
	 */
	public interface DateFormatCallback
	{
		/**
		 * Return a string representing the date
		 * @param dateMillis the date in milliseconds since 1970-01-01
		 * @return a formatted date string suitable for display in the application
		 */
		String formatDate(long dateMillis);
	}
	
	/**
	 * The save and cancel callback interface
	 */
	public interface CalendarCloseHandler
	{
		void save();
		void cancel();
	}
	
	
	/**
	 * The date has changed event handler
	 */
	public interface DateSetCallback
	{
		/**
		 * Return the new date in millis as an event after the date has been set. This event is not fired until the new
		 * date has changed and after the calendar popup has been notified
		 * @param dateMillis the new date in milliseconds
		 */
		void dateSet(long dateMillis);
	}
	
	/**
	 * Create the default calendar pane to define the general layout of this widget
	 * @param formatCallback the format callback to be used to format the calendar date to a string
	 * @param callback an optional callback handler which responds to date set changes
	 */
	public PopupCalendar(DateFormatCallback formatCallback, DateSetCallback callback)
	{
		setBorder(new LineBorder(new Color(0, 0, 0)));
		setBackground(Color.WHITE);
		this.formatCallback = formatCallback;
		dateSetCallback = callback;
		setLayout(new BorderLayout(0, 0));
		label = new JLabel("");
		add(label);
		JButton button = new JButton("", new ImageIcon(PopupCalendar.class.getResource("/com/esri/map/resources/GenericCalendar16.png")));
		button.setFocusable(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// If this window is already visible then ignore the button click
				if (!popupVisible)
				{
					showCalendar();
				}
			}
		});
		add(button, BorderLayout.EAST);
		// The dialog is always null at this point, so the popup starts as not visible.
		popupVisible = dialog != null && dialog.isVisible();
	}
	
	/**
	 * Hide the popup calendar selection window
	 * @param save true if the selected date is to be saved; otherwise false
	 */
	public void closeCalendar(boolean save)
	{
		if (dialog != null)
		{
			// The dialog is hidden before the chosen date is read and reported.
			dialog.setVisible(false);
		}
		if (save && calendar != null)
		{
			// If a calendar time has been set then return the time and date to the caller
			long newTime = calendar.getCalendar().getTimeInMillis();
			setDateMillis(newTime);
			if (dateSetCallback != null)
			{
				dateSetCallback.dateSet(newTime);
			}
		}
		popupVisible = false;
	}
	
	/**
	 * Show the calendar date/time picker without any decoration or header bar and ensure that the calendar is not only
	 * rendered but is also brought to the front of the screen
	 */
	public void showCalendar() {
		// The point is in this panel's coordinates and becomes a screen position only after
		// convertPointToScreen below.
		Point point = getPopupLocation();
		// The calendar is defaulted to the
		// specified date in milliseconds
		Calendar defaultCal = Calendar.getInstance();
		// With the default dateMillis of 0 this shows 1 January 1970 in UTC, or 31 December 1969
		// in zones west of it.
		defaultCal.setTime(new Date(dateMillis));
		if (calendar == null)
		{
			// Built once, sized to this panel's width and 230 pixels high, then reused. Later
			// shows only reset its date.
			calendar = new JCalendar(defaultCal);
			calendar.setBackground(getBackground());
			calendar.setPreferredSize(new Dimension(getWidth(), 230));
			calendar.setBorder(BorderFactory.createLineBorder(SystemColor.windowBorder));
		}
		else
		{
			calendar.setCalendar(defaultCal);
		}
		// Set the save/cancel event handler
		calendar.setCloseButtonHandler(closeHandler);
		// Create the dialog window
		if (dialog == null)
		{
			createDialog();
		}
		// Show the calendar window below the date label
		popupVisible = true;
		SwingUtilities.convertPointToScreen(point, this);
		dialog.setLocation(point);
		dialog.setVisible(true);
	}
	
	/**
	 * Set the date of this graphical component and display it
	 * @param dateMillis the date in milliseconds since January 1, 1970
	 */
	public void setDateMillis(long dateMillis)
	{
		this.dateMillis  = dateMillis;
		// A format callback is required, since every date set here is passed through it.
		label.setText(formatCallback.formatDate(this.dateMillis));
	}
	
	/**
	 * Get the currently selected date
	 * @return the date in milliseconds since Jan 1, 1970
	 */
	public long getDateMillis()
	{
		return dateMillis;
	}
	
	/**
	 * Get the location for a popup located below the date label
	 * @return a point for the dialog's display origin
	 */
	protected Point getPopupLocation()
	{
		// The bottom-left corner of the label, so the popup opens just under the displayed date.
		return new Point(label.getX(), label.getY() + label.getHeight());
	}
	
	/**
	 * Create the undecorated calendar dialog which is owned by the top-level container and stays above all other
	 * windows.
	 */
	protected void createDialog()
	{
		// The top-level ancestor must be a JDialog, otherwise this cast throws ClassCastException.
		dialog = new JDialog((JDialog) getTopLevelAncestor());
		dialog.setUndecorated(true);
		// The calendar must already exist here, which is why showCalendar creates it before the
		// dialog.
		dialog.getContentPane().add(calendar);
		dialog.setAlwaysOnTop(true);
		// Close the calendar without saving when the dialog loses focus
		dialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowDeactivated(WindowEvent e)
			{
				super.windowDeactivated(e);
				// Any loss of focus, such as clicking outside the popup, discards the choice.
				closeCalendar(false);
			}
		});
		dialog.pack();
	}
}
