package com.esri.map.popup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * An advanced GUI date selection component which automatically updates add
 * adjusts the days of the month when the displayed month is changed
 */
public class JCalendar extends JPanel
{
	private static final long serialVersionUID = 1L;
	protected JTextField txtYear;
	protected JTable _tblDays;
	protected Calendar _calendar;
	protected Map<String, Integer> _mapMonthToIndex;
	private HashMap<Integer, String> monthNames;
	protected JComboBox _cmboMonth;

	/**
	 * The internal table cell renderer which is responsible for displaying the individual calendar days
	 */
	private class DayCellRenderer extends JLabel implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Default constructor
		 */
		public DayCellRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
			setOpaque(true);
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The model must supply Day objects for every cell or this cast fails.
			CalendarTableModel.Day day = (CalendarTableModel.Day) value;
			setText(day.toString());
			// Days outside the shown month are drawn disabled, which greys them.
			setEnabled(!day.isInOtherMonth());
			if (day.isToday())
			{
				// If this day happens to be today then highlight it
				setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			}
			else
			{
				setBorder(null);
			}
			// One label instance renders every cell, so the background must be reset on each call
			// or a selected colour would carry over.
			setBackground(table.getBackground());

			if (isSelected)
			{
				// If this date is selected in the calendar then show it.
				setBackground(table.getSelectionBackground());
			}

			return this;
		}
	}

	/**
	 * The internal table cell renderer which is responsible for displaying the table column headers
	 */
	private class HeaderCellRenderer extends JLabel implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Default constructor
		 */
		public HeaderCellRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			setBackground(table.getBackground());
			setText(value.toString());
			return this;
		}
	}

	private final Action previousYearAction = new PreviousYearAction();
	private final Action nextYearAction = new NextYearAction();
	private final Action previousMonthAction = new PreviousMonthAction();
	private final Action nextMonthAction = new NextMonthAction();

	// The names of each day of the week based on the current locale.
	private ArrayList<String> dayNames;
	protected boolean _initialised;
	private EventListenerList listeners = new EventListenerList();
	private ActionEvent actionEvent;
	protected boolean _updating;
	protected int _year;
	private int monthIndex;
	protected int _selectedRow;
	protected int _selectedColumn;
	// The save and cancel buttons which allow the widget to be used in a dialog or modal window.
	private JButton saveButton;
	private JButton cancelButton;
	private final Action saveAction = new SaveAction();
	private final Action cancelAction = new CancelAction();
	// An optional callback handler which handles saving and exiting the calendar
	private PopupCalendar.CalendarCloseHandler closeHandler;

	/**
	 * Initialise the calendar parent frame
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		// Stand-alone demonstration that prints the chosen date whenever the selection changes.
		try
		{
			JDialog dialog = new JDialog();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setBounds(50, 50, 450, 300);
			final JCalendar calendar = new JCalendar(new GregorianCalendar(getDefaultLocale()));
			calendar.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					System.out.println(calendar.getCalendar().getTime().toString());
				}
			});
			dialog.getContentPane().add(calendar);
			dialog.setVisible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Construct a calendar widget whose default date is set to the date in the calendar parameter.
	 * 
	 * @param calendar
	 *            the initialised calendar object
	 */
	public JCalendar(Calendar calendar)
	{
		// The passed Calendar is kept and changed in place by the navigation controls.
		_calendar = calendar;
		initGui();
	}

	/**
	 * A helper method to return a copy of the current date control (year, month and date)
	 * 
	 * @return a calendar copy of the chosen calendar values
	 */
	public Calendar getCalendar()
	{
		// Returns a copy, so changing the result does not move the widget.
		Calendar calendar = (Calendar) _calendar.clone();
		// The date comes from the tracked row and column, which are updated separately by two
		// selection listeners. The cell's month is applied as an offset of -1, 0 or 1 from the
		// displayed month, so a December cell in a January view falls in the previous year and a
		// January cell in a December view in the next.
		CalendarTableModel.Day valueAt = (CalendarTableModel.Day) _tblDays.getModel().getValueAt(_selectedRow, _selectedColumn);
		if (valueAt != null)
		{
			calendar.set(_year, monthIndex + (valueAt.getMonth() - monthIndex + 13) % 12 - 1, valueAt.getDate());
		}
		else
		{
			// If no date is selected then only the displayed year and month are applied.
			calendar.set(Calendar.YEAR, _year);
			calendar.set(Calendar.MONTH, monthIndex);
		}
		return calendar;
	}

	/**
	 * Update the calendar display to show the provided default date
	 * 
	 * @param calendar
	 */
	public void setCalendar(Calendar calendar)
	{
		// Keeps the caller's object, not a copy. Later steps and edits change that same Calendar.
		_calendar = calendar;
		update();
	}

	/**
	 * Set the background colour of all child components to the one provided
	 */
	@Override
	public void setBackground(Color color)
	{
		// Only direct children are recoloured, not components nested inside them.
		super.setBackground(color);
		Component[] components = getComponents();
		for (Component component : components)
		{
			component.setBackground(color);
		}
	}

	/**
	 * Add or subtract a year to the default year.
	 * 
	 * @param add
	 *            true if the year is to advance, false to go backwards
	 */
	public void stepYear(boolean add)
	{
		// Calendar.add carries into larger fields and clamps the day. A year back from 29 February
		// 2024 gives 28 February 2023.
		_calendar.add(Calendar.YEAR, add ? 1 : -1);
		update();
	}

	/**
	 * Add or subtract a month to the default month.
	 * 
	 * @param add
	 *            true if the month is to advance, false to go backwards
	 */
	public void stepMonth(boolean add)
	{
		// A month back from January lands on December of the previous year. Moving forward from 31
		// January gives the last day of February.
		_calendar.add(Calendar.MONTH, add ? 1 : -1);
		update();
	}

	/**
	 * Set an optional close handler to manage the widget changes during close.
	 * @param closeHandler the callback handler to respond to the save or cancel events
	 */
	public void setCloseButtonHandler(PopupCalendar.CalendarCloseHandler closeHandler)
	{
		this.closeHandler = closeHandler;
	}

	/**
	 * Add an action listener to track when the day selection is altered
	 * 
	 * @param listener
	 */
	public void addActionListener(ActionListener listener)
	{
		listeners.add(ActionListener.class, listener);
	}

	/**
	 * Remove an action listener from the calendar control
	 * @param listener
	 */
	public void removeActionListener(ActionListener listener)
	{
		listeners.remove(ActionListener.class, listener);
	}

	/**
	 * Create the child controls on the calendar
	 */
	protected void initGui()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JPanel panel = new JPanel();
		add(panel);
		JButton button = new JButton("<");
		panel.add(button);
		button.setAction(previousYearAction);
		button.setMargin(new Insets(2, 2, 2, 2));

		txtYear = new JTextField();
		panel.add(txtYear);
		txtYear.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent arg0)
			{
				updateYearFromText();
			}

			@Override
			public void insertUpdate(DocumentEvent arg0)
			{
				updateYearFromText();
			}

			@Override
			public void changedUpdate(DocumentEvent arg0)
			{
				updateYearFromText();
			}

			/**
			 * Set the year as a number based on the value in the year text box. The year is only extracted once the
			 * text is four characters long.
			 */
			private void updateYearFromText()
			{
				// Edits are ignored before initialisation and during update(). A year is taken
				// only at exactly four characters: typing "202" does nothing, and the fourth digit
				// of "2024" applies it.
				if (_initialised && !_updating)
				{
					String text = txtYear.getText();
					if (text.length() == 4)
					{
						try
						{
							_year = Integer.parseInt(text);
						}
						catch (NumberFormatException ex)
						{
							// Ignore text which is not a valid year
							return;
						}
						_calendar.set(Calendar.YEAR, _year);
						((CalendarTableModel) _tblDays.getModel()).setMonth(_calendar);
						fireCalendarChanged();
					}
				}
			}
		});
		txtYear.setColumns(4);

		JButton button_1 = new JButton(">");
		panel.add(button_1);
		button_1.setAction(nextYearAction);
		button_1.setMargin(new Insets(2, 2, 2, 2));

		panel = new JPanel();
		add(panel);
		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		// Runs before initialisation is complete, so the document listener ignores this setText.
		initYear();

		button = new JButton("<");
		button.setAction(previousMonthAction);
		panel.add(button);
		button.setMargin(new Insets(2, 2, 2, 2));

		_cmboMonth = new JComboBox();
		_cmboMonth.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				if (_initialised && !_updating)
				{
					// Turns the chosen month name back into its Calendar index through the same
					// locale map. Added as an offset so that, as in stepMonth, the day is clamped to
					// the chosen month's length instead of rolling into the next month.
					_calendar.add(Calendar.MONTH, _mapMonthToIndex.get(_cmboMonth.getSelectedItem().toString()) - _calendar.get(Calendar.MONTH));
					update();
				}
			}
		});
		panel.add(_cmboMonth);
		initMonth();

		button_1 = new JButton(">");
		button_1.setAction(nextMonthAction);
		button_1.setMargin(new Insets(2, 2, 2, 2));
		panel.add(button_1);

		initDaysTable();
		// Set last, so the document, combo and selection listeners and update() all do nothing
		// while the controls are being built.
		_initialised = true;
	}

	/**
	 * Initialise the days table so that it takes up the larger share of the GUI. This method creates, initialises and
	 * configures the calendar day table.
	 */
	protected void initDaysTable()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(0, 0));
		add(panel);

		_tblDays = new JTable();
		_tblDays.setIntercellSpacing(new Dimension(0, 0));
		_tblDays.setShowVerticalLines(false);
		_tblDays.setShowHorizontalLines(false);
		_tblDays.setShowGrid(false);
		// Add a listener to handle cell selections where the user chooses a specific row (date).
		_tblDays.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				if (_initialised && !_updating)
				{
					// Skips the intermediate events sent while a selection is still being dragged.
					if (!e.getValueIsAdjusting())
					{
						_selectedRow = _tblDays.getSelectedRow();
						fireCalendarChanged();
					}
				}
			}
		});
		// Add a selection listener to track column (day of the week) changes
		_tblDays.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				if (_initialised && !_updating)
				{
					if (!e.getValueIsAdjusting())
					{
						_selectedColumn = _tblDays.getSelectedColumn();
						fireCalendarChanged();
					}
				}
			}
		});
		// Must run after the table exists and before the renderer loop below. Setting the model
		// recreates the table columns, so renderers set earlier would be lost.
		initDaysOfWeek();
		_tblDays.setCellSelectionEnabled(true);
		_tblDays.getTableHeader().setDefaultRenderer(new HeaderCellRenderer());
		TableColumnModel columnModel = _tblDays.getColumnModel();
		DayCellRenderer dayRenderer = new DayCellRenderer();
		for (int i = 0; i < _tblDays.getColumnCount(); i++)
		{
			columnModel.getColumn(i).setCellRenderer(dayRenderer);
		}
		_tblDays.setDefaultRenderer(Integer.class, dayRenderer);

		panel.add(_tblDays.getTableHeader(), BorderLayout.NORTH);
		panel.add(_tblDays, BorderLayout.CENTER);

		// Add the save and cancel buttons to the bottom of the calendar component
		panel = new JPanel();
		add(panel);
		saveButton = new JButton("Save");
		panel.add(saveButton);
		saveButton.setAction(saveAction);
		saveButton.setVerticalAlignment(SwingConstants.TOP);
		saveButton.setSelectedIcon(null);
		saveButton.setIcon(null);

		cancelButton = new JButton("Cancel");
		panel.add(cancelButton);
		cancelButton.setAction(cancelAction);

		// Mark the current date as the selected date. If the current month is displayed then the date
		// will be highlighted. If this month and date is not displayed then no date is selected.
		for (int x = 0; x < _tblDays.getRowCount(); x++)
		{
			for (int y = 0; y < _tblDays.getColumnCount(); y++)
			{
				if (((CalendarTableModel.Day) _tblDays.getValueAt(x, y)).isToday())
				{
					_selectedColumn = y;
					_selectedRow = x;
					break;
				}
			}
		}
	}

	/**
	 * Initialise the year text field with the year of the calendar.
	 */
	protected void initYear()
	{
		_year = _calendar.get(Calendar.YEAR);
		txtYear.setText(new Integer(_year).toString());
	}

	/**
	 * Initialise the month combo box with all of the months for the current locale. If this calendar has been
	 * initialised with a specific date then the month displayed will default to the one chosen; otherwise the current
	 * month will be displayed. The map of months simple takes the name of the month and the integer index of that month
	 * so that the month name can be quickly determined/validated.
	 */
	protected void initMonth()
	{
		// Month names come in the component's locale and LONG style. The inverse map turns a
		// Calendar month index back into its name for the combo.
		_mapMonthToIndex = _calendar.getDisplayNames(Calendar.MONTH, Calendar.LONG, getLocale());
		monthNames = new HashMap<Integer, String>();
		for (Map.Entry<String, Integer> entry : _mapMonthToIndex.entrySet())
		{
			monthNames.put(entry.getValue(), entry.getKey());
		}

		List<Integer> list = Arrays.asList(_mapMonthToIndex.values().toArray(new Integer[0]));
		// Sorting by index lists the months from January (0) upward, not in the map's hash order.
		Collections.sort(list);
		for (Integer index : list)
		{
			_cmboMonth.addItem(monthNames.get(index));
		}
		monthIndex = _calendar.get(Calendar.MONTH);
		_cmboMonth.setSelectedItem(monthNames.get(new Integer(monthIndex)));
	}

	/**
	 * Initialise the names of the days off the week based on a locale's names of the days of the week and the first day
	 * of the week. Most countries have the first day of the week as Sunday but Monday and Saturday are also common.
	 */
	protected void initDaysOfWeek()
	{
		// DAY_OF_WEEK values run from SUNDAY (1) to SATURDAY (7), so sorting puts Sunday first.
		Map<String, Integer> map = _calendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, getLocale());
		HashMap<Integer, String> mapIndexToDay = new HashMap<Integer, String>();
		for (Map.Entry<String, Integer> day : map.entrySet())
		{
			mapIndexToDay.put(day.getValue(), day.getKey());
		}

		// Get each day as an integer value
		Integer[] intDays = map.values().toArray(new Integer[0]);
		ArrayList<Integer> days = new ArrayList<Integer>(Arrays.asList(intDays));
		Collections.sort(days);

		// If the first day of the week is not Sunday then move Sunday to the end of the list for display purposes.
		if (_calendar.getFirstDayOfWeek() != Calendar.SUNDAY)
		{
			// Remove Sunday from the start of the list and add it to the end.
			days.remove(0);
			days.add(new Integer(Calendar.SUNDAY));
		}

		dayNames = new ArrayList<String>();
		for (Integer day : days)
		{
			dayNames.add(mapIndexToDay.get(day));
		}

		_tblDays.setModel(new CalendarTableModel(_calendar, dayNames));
	}

	/**
	 * Update all required GUI elements when the calendar is changed. This method updates the year and month text
	 * elements. It also updates the days calendar table to show the correct months and days of the month.
	 */
	protected void update()
	{
		// Before initGui finishes this does nothing.
		if (_initialised)
		{
			// Setting the year text and the month selection fires their own listeners. This flag
			// makes those listeners return early, so the calendar is not reapplied in a loop and
			// listeners get exactly one fireCalendarChanged at the end. Any new exit before the
			// reset would leave every listener silenced.
			_updating = true;
			_year = _calendar.get(Calendar.YEAR);
			txtYear.setText(new Integer(_year).toString());
			monthIndex = _calendar.get(Calendar.MONTH);
			_cmboMonth.setSelectedItem(monthNames.get(new Integer(monthIndex)));

			((CalendarTableModel) _tblDays.getModel()).setMonth(_calendar);
			fireCalendarChanged();
			_updating = false;
		}
	}

	/**
	 * Notify all interested listeners that an update has occurred to this calendar control
	 */
	protected void fireCalendarChanged()
	{
		Object[] lls = listeners.getListenerList();
		// EventListenerList stores class/listener pairs in one flat array, so the walk steps by
		// two from the last pair. The most recently added listener is called first.
		for (int i = lls.length - 2; i >= 0; i -= 2)
		{
			if (lls[i] == ActionListener.class)
			{
				// One ActionEvent is built on first use and then reused for every later
				// notification. Listeners should read the date from getCalendar(), not from the
				// event.
				if (actionEvent == null)
				{
					actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
				}
				((ActionListener) lls[i + 1]).actionPerformed(actionEvent);
			}
		}
	}

	/**
	 * The year step action class for navigating back one year
	 */
	private class PreviousYearAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public PreviousYearAction()
		{
			putValue(NAME, "<");
			putValue(SHORT_DESCRIPTION, "Move to the previous year");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			stepYear(false);
		}
	}

	/**
	 * The year step action class for navigating forward one year
	 */
	private class NextYearAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public NextYearAction()
		{
			putValue(NAME, ">");
			putValue(SHORT_DESCRIPTION, "Move to the next year");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			stepYear(true);
		}
	}

	/**
	 * The previous month action class for navigating back one month
	 */
	private class PreviousMonthAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public PreviousMonthAction()
		{
			putValue(NAME, "<");
			putValue(SHORT_DESCRIPTION, "Move to previous month");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			stepMonth(false);
		}
	}

	/**
	 * The next month action class for navigating forward one month
	 */
	private class NextMonthAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public NextMonthAction()
		{
			putValue(NAME, ">");
			putValue(SHORT_DESCRIPTION, "Move to next month");
		}

		@Override
		public void actionPerformed(ActionEvent e1)
		{
			stepMonth(true);
		}
	}

	/**
	 * The action class associated with the save button
	 */
	private class SaveAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public SaveAction()
		{
			putValue(NAME, "Save");
			putValue(SHORT_DESCRIPTION, "Save the current calendar settings and exit");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Without a close handler the Save and Cancel buttons do nothing.
			if (closeHandler != null)
			{
				closeHandler.save();
			}
		}
	}

	/**
	 * The action class associated with the calendar cancel button
	 */
	private class CancelAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public CancelAction()
		{
			putValue(NAME, "Cancel");
			putValue(SHORT_DESCRIPTION, "Close the calendar without saving");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (closeHandler != null)
			{
				closeHandler.cancel();
			}
		}
	}
}
