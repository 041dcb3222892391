/*
 * Builds the month grid behind a calendar table: buildMonth walks a cloned Calendar back to the
 * locale's first weekday, then fills seven-day Week objects one day at a time until Month reports
 * itself finished. Each row is a Week and each column a weekday, cells return Day objects, and
 * column names are read from dayNames by index. setMonth rebuilds the grid and then notifies table
 * listeners.
 */
package com.esri.map.popup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class CalendarTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	private Month months;
	private List<String> dayNames;
	
	public class Day {				
		private Integer date;
		private Integer month;
		private boolean inOtherMonth;
		private boolean today = false;
		
		public Day(int date, int month, boolean inOtherMonth) {
			this.date = new Integer(date);
			this.month =  new Integer(month);
			this.inOtherMonth = inOtherMonth;
		}
		
		public int getDate() {			
			return date;
		}
		
		public int getMonth() {
			return month;
		}
		
		public boolean isInOtherMonth() {
			return inOtherMonth;
		}
		
		public boolean isToday() {
			return today;
		}
		
		public void setIsToday(boolean today) {
			this.today = today;
		}
		
		@Override
		public String toString() {
			return date.toString();
		}
	}

	class Week {
		
		private Day[] days = new Day[7];
		private int count = 0;
		
		public boolean isFull() {
			return count == 7; 
		}
		
		/**
		 * True when a full week starts inside the active month but ends in the next one, which
		 * means the grid has already reached the month's last day.
		 */
		public boolean isComplete() {
			return isFull() && !days[0].isInOtherMonth() && days[6].isInOtherMonth();
		}
		
		public CalendarTableModel.Day getDay(int j) {
			return days[j];
		}
		
		/**
		 * Returns the first cell whose date number matches, which may belong to an adjacent month.
		 */
		public Day findDay(int date) {
			Day result = null;
			for (Day day : days) {
				if (day.getDate() == date) {
					result = day;
					break;
				}
			}
			return result;
		}
		
		public void addDay(Day newDay) {
			if (!isFull()) {
				days[count] = newDay;
				count++;
			}
		}
		
		public boolean containsDay(int date) {
			return findDay(date) != null;
		}
	}
	
	
	class Month {
		
		private ArrayList<Week> weeks = new ArrayList<Week>(5);
		private int daysInMonth;
		
		public Month(int daysInMonth) {
			super();
			this.daysInMonth = daysInMonth;
		}
		
		/**
		 * The grid is done when its last week spills into the next month or ends exactly on the
		 * final date, for example a 30-day month whose 30th falls in the last column.
		 */
		public boolean isFinished() {
			boolean isFinished = false;
			if (!weeks.isEmpty()) {
				Week last = weeks.get(weeks.size()-1);
				Day finalDayOfWeek = last.getDay(6);
				isFinished = last.isComplete() || (finalDayOfWeek.getDate() == daysInMonth);
			}
			return isFinished;
		}
		
		public int getWeekCount() {
			return weeks.size();
		}
		
		public Week getWeek(int index) {
			return weeks.get(index);
		}
		
		public void addWeek(Week newWeek) {
			if (!isFinished()) {
				weeks.add(newWeek);
			}
		}
		
		/**
		 * A date number can appear twice in the grid, such as a leading 30 from the previous
		 * month, so other-month matches are dropped and the search continues.
		 */
		public Day findDay(int date) {
			Day result = null;
			for (Week week : weeks) {
				if (week.containsDay(date)) {
					result = week.findDay(date);
					if (result.isInOtherMonth()) {
						result = null;
					} else {
						break;
					}
				}
			}
			
			return result;
		}
		
	}
	
	
	public CalendarTableModel(Calendar month, List<String> dayNames) {
		super();
		
		buildMonth(month);

		this.dayNames = dayNames;
	}
	
	public void setMonth(Calendar month) {
		
		buildMonth(month);

		fireTableDataChanged();
	}
	
	@Override
	public int getRowCount() {
		return months.getWeekCount();
	}

	@Override
	public int getColumnCount() {
		return 7;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Day result = null;
		if (rowIndex > -1 && columnIndex > -1) {
			result = months.getWeek(rowIndex).getDay(columnIndex);
		}
		return result;
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		return dayNames.get(columnIndex);
	}
	
	private void buildMonth(Calendar month) {
		// The clone is stepped day by day, so the caller's Calendar keeps its own fields.
		Calendar activeMonth = (Calendar)month.clone();
		final int activeMonthNum = month.get(Calendar.MONTH);
		activeMonth.set(Calendar.DAY_OF_MONTH, 1);
		final int firstDayOfWeek = activeMonth.getFirstDayOfWeek();
		int currentDOW = activeMonth.get(Calendar.DAY_OF_WEEK);
		// If weeks start on Sunday and the 1st is a Wednesday, this steps back three days, and
		// those cells are flagged inOtherMonth.
		while (currentDOW != firstDayOfWeek) {
			activeMonth.add(Calendar.DAY_OF_MONTH, -1);
			currentDOW = activeMonth.get(Calendar.DAY_OF_WEEK);
		}
		
		this.months = new Month(month.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		Week currentWeek = new Week();
		CalendarTableModel.Day currentDay;
		while (!months.isFinished()) {
			while (!currentWeek.isFull()) {
				final int currentMonthNum = activeMonth.get(Calendar.MONTH);
				currentDay = new Day(activeMonth.get(Calendar.DAY_OF_MONTH), currentMonthNum, 
						currentMonthNum != activeMonthNum);
				currentWeek.addDay(currentDay);
				activeMonth.add(Calendar.DAY_OF_MONTH, 1);
			}
			months.addWeek(currentWeek);
			currentWeek = new Week();
		}
		
		// The given calendar's day of month is marked; Month.findDay skips same-numbered cells
		// from adjacent months.
		CalendarTableModel.Day result = months.findDay(month.get(Calendar.DAY_OF_MONTH));
		if (result != null) {
			result.setIsToday(true);
		}
	}
	
}
