/*
 * Shows one popup media item at a time for a feature: either an image loaded from a templated URL,
 * or a JFreeChart built from the feature's numeric attributes. setPopupInfo loads the media list,
 * resets the position to the first item, builds a TemplateFormatter from the field infos and
 * configures the navigation controls. setGraphic supplies the feature and draws the current item,
 * so it is meant to follow setPopupInfo. The arrow buttons step through all items with wraparound,
 * while the image and chart buttons skip to the next item of their value type. Each redraw empties
 * the centre panel and rebuilds its contents.
 */
package com.esri.map.popup;

import com.esri.core.internal.htmlpane.BrowserLauncher;
import com.esri.core.map.Feature;
import com.esri.core.map.popup.PopupChartMediaValue;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupMediaInfo;
import com.esri.core.map.popup.PopupMediaInfo.MEDIA_TYPE;
import com.esri.core.map.popup.PopupMediaValue;
import com.esri.core.map.popup.PopupMediaValue.VALUE_TYPE;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.CategoryToPieDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.util.TableOrder;

/**
 * Lays out title and caption at the top, previous and next arrows on the west and east, the media
 * in the centre and the per-type counter buttons in a toolbar at the bottom.
 */
public class PopupMediaView extends JPanel {
	/**
	 * Pixel width that resized images are shrunk to, and the preferred and minimum drawing size of
	 * chart panels.
	 */
	private static final int THUMBNAIL_SIZE = 200;

	private static final long serialVersionUID = 1l;

	private JLabel titleLabel;
	private JTextPane descriptionPane;
	private PopupMediaInfo[] mediaInfos;
	private Feature feature;
	/**
	 * Index in mediaInfos of the item shown; the step methods wrap it around the list ends, and
	 * setPopupInfo resets it to 0.
	 */
	private int currentIndex = 0;

	private JPanel mediaPanel;
	private PopupInfo popupInfo;
	private JButton imageButton;
	private JButton chartButton;
	private JToolBar toolBar;

	/**
	 * Expands media titles, captions and URLs against the current feature; it is created in
	 * setPopupInfo, so drawing an item needs that call first.
	 */
	private TemplateFormatter attributeFormatter;

	private JButton previousButton;
	private JButton nextButton;
	private JPanel descriptionPanel;
	private JPanel titlePanel;

	/**
	 * Create the panel.
	 */
	public PopupMediaView() {
		setMinimumSize(new Dimension(300, 10));
		setBackground(Color.WHITE);
		setLayout(new BorderLayout(0, 0));

		toolBar = new JToolBar();
		toolBar.setBorder(new EmptyBorder(0, 10, 0, 10));
		toolBar.setMargin(new Insets(0, 10, 0, 10));
		toolBar.setBackground(Color.WHITE);
		toolBar.setFloatable(false);
		add(toolBar, BorderLayout.SOUTH);

		Component horizontalGlue = Box.createHorizontalGlue();
		toolBar.add(horizontalGlue);

		// The initial text is a placeholder; updateControls replaces it with the number of image
		// items.
		imageButton = new JButton("2");
		imageButton.setPressedIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/Image16Pressed.png")));
		imageButton.setBackground(Color.WHITE);
		imageButton.setHorizontalTextPosition(SwingConstants.LEADING);
		imageButton.setBorderPainted(false);
		imageButton.setContentAreaFilled(false);
		imageButton.setToolTipText("Click to cycle through images");
		imageButton.setIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/Image16.png")));
		imageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Jumps to the next image item and redraws; the chart button below does the same
				// for charts.
				nextMediaInfo(VALUE_TYPE.IMAGE);
				displayCurrentMedia();
			}
		});
		toolBar.add(imageButton);

		chartButton = new JButton("5");
		chartButton.setPressedIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/Graph16Pressed.png")));
		chartButton.setBackground(Color.WHITE);
		chartButton.setHorizontalTextPosition(SwingConstants.LEADING);
		chartButton.setBorderPainted(false);
		chartButton.setContentAreaFilled(false);
		chartButton.setToolTipText("Click to cycle through charts");
		chartButton.setIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/Graph16.png")));
		chartButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				nextMediaInfo(VALUE_TYPE.CHART);
				displayCurrentMedia();
			}
		});
		toolBar.add(chartButton);

		JPanel westPanel = new JPanel();
		westPanel.setBackground(Color.WHITE);
		add(westPanel, BorderLayout.WEST);
		westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.X_AXIS));

		previousButton = new JButton("");
		previousButton.setContentAreaFilled(false);
		previousButton.setBorderPainted(false);
		previousButton.setPressedIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/GenericBlackLeftArrowNoTail16Pressed.png")));
		previousButton.setBackground(Color.WHITE);
		previousButton.setBorder(null);
		previousButton.setPreferredSize(new Dimension(16, 16));
		previousButton.setIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/GenericBlackLeftArrowNoTail16.png")));
		previousButton.setMargin(new Insets(0, 0, 0, 0));
		previousButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Steps first and redraws second, so the view shows the newly selected item.
				previousMediaInfo();
				displayCurrentMedia();
			}
		});
		westPanel.add(previousButton);

		JPanel eastPanel = new JPanel();
		eastPanel.setBackground(Color.WHITE);
		add(eastPanel, BorderLayout.EAST);
		eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.X_AXIS));

		nextButton = new JButton("");
		nextButton.setContentAreaFilled(false);
		nextButton.setPressedIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/GenericBlackRightArrowNoTail16Pressed.png")));
		nextButton.setBackground(Color.WHITE);
		nextButton.setBorder(null);
		nextButton.setBorderPainted(false);
		nextButton.setPreferredSize(new Dimension(16, 16));
		nextButton.setIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/GenericBlackRightArrowNoTail16.png")));
		nextButton.setMargin(new Insets(0, 0, 0, 0));
		nextButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				nextMediaInfo();
				displayCurrentMedia();
			}
		});
		eastPanel.add(nextButton);

		JPanel northPanel = new JPanel();
		northPanel.setBackground(Color.WHITE);
		add(northPanel, BorderLayout.NORTH);
		northPanel.setLayout(new BorderLayout(0, 0));

		titlePanel = new JPanel();
		northPanel.add(titlePanel, BorderLayout.NORTH);
		titlePanel.setBorder(new CompoundBorder(new EmptyBorder(0, 10, 0, 10), new MatteBorder(0, 0, 1, 0, new Color(192, 192, 192))));
		titlePanel.setBackground(Color.WHITE);

		titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));

		titleLabel = new JLabel("Media Title");
		titleLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
		titlePanel.add(titleLabel);

		descriptionPanel = new JPanel();
		northPanel.add(descriptionPanel);
		descriptionPanel.setLayout(new BoxLayout(descriptionPanel, BoxLayout.Y_AXIS));

		descriptionPane = new JTextPane();
		descriptionPanel.add(descriptionPane);
		descriptionPane.setFont(new Font("Tahoma", Font.ITALIC, 11));
		descriptionPane.setEditable(false);
		descriptionPane.setMargin(new Insets(3, 10, 3, 10));
		descriptionPane.setText("Media Description");

		mediaPanel = new JPanel();
		mediaPanel.setBackground(Color.WHITE);
		add(mediaPanel, BorderLayout.CENTER);
		mediaPanel.setLayout(new BoxLayout(mediaPanel, BoxLayout.X_AXIS));

	}

	/**
	 * Expects a non-null PopupInfo. With no media the whole panel is hidden and updateControls is
	 * skipped; nothing is drawn here, because the next setGraphic or button press does that.
	 */
	public void setPopupInfo(PopupInfo popupInfo) {
		currentIndex = 0;
		this.popupInfo = popupInfo;
		this.mediaInfos = popupInfo.getMediaInfos();
		attributeFormatter = new TemplateFormatter(popupInfo.getFieldInfos());
		if (mediaInfos != null && mediaInfos.length > 0) {
			updateControls();
			this.setVisible(true);
		} else {
			this.setVisible(false);
		}

		// Marks the layout stale, since visibility and control changes can alter the panel's size.
		invalidate();
	}

	/**
	 * Redraws the current item at once, expanding its templates against this feature.
	 */
	public void setGraphic(Feature feature) {
		this.feature = feature;
		displayCurrentMedia();
	}

	@Override
	public Dimension getMaximumSize() {
		// Keeps the preferred height but lets box layouts stretch the panel to any width.
		Dimension retDim = getPreferredSize();
		retDim.width = Short.MAX_VALUE;
		return retDim;
	}

	/**
	 * Advances the current media display to the next {@link PopupMediaInfo}.
	 * When the currently selected {@link PopupMediaInfo} is the last of the
	 * list, the first {@link PopupMediaInfo} is selected.
	 */
	protected void nextMediaInfo() {
		// Wraps forward: with 3 items, index 2 becomes 3, which equals the length and resets to 0.
		currentIndex++;
		if (currentIndex == mediaInfos.length)
			currentIndex = 0;
	}

	/**
	 * Moves the current media display to the previous {@link PopupMediaInfo}.
	 * When the currently selected {@link PopupMediaInfo} is the first of the
	 * list, the last {@link PopupMediaInfo} is selected.
	 */
	protected void previousMediaInfo() {
		currentIndex--;
		// Wraps backward: with 3 items, index 0 becomes -1 and resets to 2.
		if (currentIndex == -1)
			currentIndex = mediaInfos.length - 1;
	}

	/**
	 * Advances the current media display to the next {@link PopupMediaInfo}
	 * whose value is the indicated {@link VALUE_TYPE}. When the currently
	 * selected {@link PopupMediaInfo} is the last of the list, the first
	 * {@link PopupMediaInfo} is selected.
	 * 
	 * @param type
	 *            the {@link VALUE_TYPE}
	 */
	protected void nextMediaInfo(VALUE_TYPE type) {
		// Steps once before testing, so the item already shown is checked last rather than first:
		// with types IMAGE, CHART, IMAGE at index 0, an image request moves to 1, sees CHART,
		// moves to 2 and stops there.
		nextMediaInfo();
		PopupMediaInfo mediaInfo = currentMediaInfo();

		// currentMediaInfo yields null only for an empty list or an index out of range, which also
		// ends the search.
		while ((mediaInfo != null) && (mediaInfo.getValue().getType() != type)) {
			nextMediaInfo();
			mediaInfo = currentMediaInfo();
		}
	}

	/**
	 * Moves the current media display to the previous {@link PopupMediaInfo}
	 * whose value is the indicated {@link VALUE_TYPE}. When the currently
	 * selected {@link PopupMediaInfo} is the first of the list, the last
	 * {@link PopupMediaInfo} is selected.
	 * 
	 * @param type
	 *            the {@link VALUE_TYPE}
	 */
	protected void previousMediaInfo(VALUE_TYPE type) {
		// Same search as the forward version, stepping backwards with wraparound.
		previousMediaInfo();
		PopupMediaInfo mediaInfo = currentMediaInfo();

		while ((mediaInfo != null) && (mediaInfo.getValue().getType() != type)) {
			previousMediaInfo();
			mediaInfo = currentMediaInfo();
		}
	}

	/**
	 * Returns the current {@link PopupMediaInfo} being viewed.
	 * 
	 * @return the current {@link PopupMediaInfo}
	 */
	protected PopupMediaInfo currentMediaInfo() {
		// Returns null instead of throwing when there is no list, the list is empty or the index
		// lies outside it.
		PopupMediaInfo mediaInfo = null;
		if ((mediaInfos != null) && (mediaInfos.length > 0) && (currentIndex > -1) && (currentIndex < mediaInfos.length))
			mediaInfo = mediaInfos[currentIndex];
		return mediaInfo;
	}

	/**
	 * Counts items by value type to label and show the type buttons; value types other than IMAGE
	 * and CHART add to neither count.
	 */
	private void updateControls() {
		int imageCount = 0;
		int chartCount = 0;
		for (PopupMediaInfo info : mediaInfos) {
			switch (info.getValue().getType()) {
			case IMAGE:
				imageCount++;
				break;
			case CHART:
				chartCount++;
				break;
			}
		}

		boolean hasCharts = chartCount > 0;
		chartButton.setVisible(hasCharts);

		boolean hasImages = imageCount > 0;
		imageButton.setVisible(hasImages);

		chartButton.setText(Integer.toString(chartCount));
		imageButton.setText(Integer.toString(imageCount));
		// The type toolbar appears only when there is more than one item and at least one of them
		// is an image or a chart.
		toolBar.setVisible((hasCharts || hasImages) && (mediaInfos.length > 1));

		boolean hasMultiple = mediaInfos.length > 1;
		previousButton.setVisible(hasMultiple);
		nextButton.setVisible(hasMultiple);
		// A single item gets 10-pixel side padding in place of the hidden arrow columns.
		if (!hasMultiple)
			mediaPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		else
			mediaPanel.setBorder(null);
	}

	protected void displayCurrentMedia() {
		PopupMediaInfo mediaInfo = currentMediaInfo();
		// Clearing first drops the previous image or chart, so each call shows only the current
		// item; with no current item the panel is left empty.
		mediaPanel.removeAll();

		if (mediaInfo != null) {
			String title = attributeFormatter.applyTemplate(feature, mediaInfo.getTitle());

			// The title and caption rows are hidden when their template expands to null or an
			// empty string.
			if (title != null && title.length() > 0) {
				titlePanel.setVisible(true);
				titleLabel.setText(title);
			} else
				titlePanel.setVisible(false);

			String text = attributeFormatter.applyTemplate(feature, mediaInfo.getCaption());

			if (text != null && text.length() > 0) {
				descriptionPanel.setVisible(true);
				descriptionPane.setText(text);
			} else
				descriptionPanel.setVisible(false);

			PopupMediaValue value = mediaInfo.getValue();
			// The value type picks the renderer; for charts, the chart style comes separately from
			// the media info's own type.
			if (value != null) {
				switch (value.getType()) {
				case IMAGE:
					addImage((PopupImageMediaValue) value);
					break;
				case CHART:
					addChart(mediaInfo, (PopupChartMediaValue) value, mediaInfo.getType());
					break;
				}
			}
		}
		// The children changed, so layout and painting must be redone for the new content to
		// appear.
		mediaPanel.revalidate();
		mediaPanel.repaint();
	}

	/**
	 * Loads the image synchronously from the expanded source URL; on a malformed URL or a read
	 * failure the error is printed and the panel stays empty.
	 */
	private void addImage(PopupImageMediaValue value) {
		// Starts as empty strings so the error handler has a value to print even when templating
		// has not yet run.
		String url = "";
		String linkURL = "";

		try {
			url = attributeFormatter.applyTemplate(feature, value.getSourceURL());
			linkURL = attributeFormatter.applyTemplate(feature, value.getLinkURL());

			if (url != null && url.length() > 0) {
				BufferedImage image = ImageIO.read(new URL(url));
				// ImageIO returns null when no installed reader recognises the data; nothing is
				// shown then.
				if (image == null)
					return;
				BufferedImage bufferedThumb = null;
				// Only images wider than 200 pixels are shrunk, and only when the value asks for
				// it; the height keeps the aspect ratio, so an 800x400 image gives ratio 2.0 and a
				// 200x100 thumbnail.
				if (value.shouldResize() && image.getWidth() > THUMBNAIL_SIZE) {
					double ratio = (double) image.getWidth() / image.getHeight();
					int height = (int) Math.ceil((double) THUMBNAIL_SIZE / ratio);

					bufferedThumb = new BufferedImage(THUMBNAIL_SIZE, height,
							image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
					Graphics2D g = bufferedThumb.createGraphics();
					g.drawImage(image, 0, 0, THUMBNAIL_SIZE, height, null);
					g.dispose();
				}

				JLabel lbl = new JLabel(new ImageIcon(bufferedThumb != null ? bufferedThumb : image));

				if (linkURL != null && linkURL.length() > 0) {
					// Built before the label is added, so a malformed link URL jumps to the
					// handler and the image is not shown either; when valid, a click on the image
					// opens it through BrowserLauncher.
					final URL theURL = new URL(linkURL);
					lbl.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent evt) {
							BrowserLauncher.openUrl(theURL.toExternalForm());
						}
					});
				}

				// Glue on both sides centres the label in the horizontal box layout.
				mediaPanel.add(Box.createHorizontalGlue());
				mediaPanel.add(lbl);
				mediaPanel.add(Box.createHorizontalGlue());

			}

		} catch (MalformedURLException e) {
			System.out.println(url);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The chart style comes from the media info's type: pie, column as vertical bars, bar as
	 * horizontal bars, or line; any other type leaves chart null and adds nothing. Every style has
	 * its legend and URLs off and tooltips on.
	 */
	private void addChart(PopupMediaInfo info, PopupChartMediaValue value, MEDIA_TYPE type) {
		JFreeChart chart = null;
		CategoryDataset dataSet = createDataset(value);
		String title = attributeFormatter.applyTemplate(feature, info.getTitle());

		switch (type) {
		case PIECHART:
			// Turns row 0 of the dataset, its only series, into pie slices, one per field.
			CategoryToPieDataset pieData = new CategoryToPieDataset(dataSet, TableOrder.BY_ROW, 0);
			chart = ChartFactory.createPieChart3D(title, pieData, false, true, false);
			break;
		case COLUMNCHART:
			chart = ChartFactory.createBarChart3D(title, null, null, dataSet, PlotOrientation.VERTICAL, false, true, false);
			break;
		case BARCHART:
			chart = ChartFactory.createBarChart3D(title, null, null, dataSet, PlotOrientation.HORIZONTAL, false, true, false);
			break;
		case LINECHART:
			chart = ChartFactory.createLineChart3D(title, null, null, dataSet, PlotOrientation.VERTICAL, false, true, false);
			break;
		}

		if (chart != null) {
			// Preferred and minimum drawing sizes are 200 pixels and maximum drawing sizes 1000;
			// outside that range JFreeChart draws at the limit and scales the result to the panel.
			ChartPanel chartPanel = new ChartPanel(chart, THUMBNAIL_SIZE, THUMBNAIL_SIZE, THUMBNAIL_SIZE, THUMBNAIL_SIZE, 1000, 1000, true, false, true, false,
					false, true, true);
			// Lets the mouse wheel zoom the plot.
			chartPanel.setMouseWheelEnabled(true);
			mediaPanel.add(chartPanel);
		}

	}

	/**
	 * Builds a one-series dataset with one category per listed field, labelled by the field info's
	 * label and valued by parsing the attribute's string form as a double. Fields whose attribute
	 * is null are skipped: for A = 3, B = null and C = "7.5", the categories are A's label with
	 * 3.0 and C's label with 7.5. A non-numeric attribute makes parseDouble throw
	 * NumberFormatException.
	 */
	private CategoryDataset createDataset(PopupChartMediaValue mediaValue) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Single series key for every value; the pie chart reads this row by index 0.
		String series1 = "seriesOne";

		for (String fieldName : mediaValue.getFields()) {
			PopupFieldInfo fieldInfo = popupInfo.getFieldInfo(fieldName);
			Object value = feature.getAttributeValue(fieldName);
			if (value != null) {
				dataset.addValue(Double.parseDouble(value.toString()), series1, fieldInfo.getLabel());
			}

		}

		return dataset;
	}
}
