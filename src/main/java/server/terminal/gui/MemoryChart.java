package server.terminal.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Memory mxBean chart
 */
public class MemoryChart {
	/**
	 * Caps the chart at 12 time points; older ones scroll off the left.
	 */
	private final int MAX_MEMORY_VALUES = 12;
	private final String initial = "Initial Memory", committed = "Committed Memory", used = "Used Memory", max = "Maximum Memory";
	
	// Color values for chart
	private final Color green = new Color(228, 240, 223),
						yellow = new Color(250, 249, 210),
						red = new Color(235, 195, 195);
	private Color color = Color.white;
	
	// Dataset to hold time series data
	DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	
	/**
	 * Must stay below the dataset field, since field initializers run in order and this one reads
	 * dataset.
	 */
	private final JFreeChart chart = ChartFactory.createLineChart(
			"Memory Usage", 						// chart title
			"Time", 								// domain axis label
			"Memory Usage (MB)", 					// range axis label
			dataset, 								// data
			PlotOrientation.VERTICAL, 				// orientation
			true, 									// include legend 
			true, 									// generate tooltips?
			false 									// generate URLs?
			);
	
	/**
	 * Constructor for memory chart
	 */
	public MemoryChart() {
		customizeChart();
	}
	
	/**
	 * @param graphIndex the graph index to set visibility
	 * @param visible display/hide initial, committed, used and max values
	 */
	public void setGraphVisible(int graphIndex, boolean visible) {
		// Series indices follow the order rows were first added in append: 0 initial, 1 used, 2
		// committed, 3 max.
		CategoryPlot plot = (CategoryPlot) chart.getPlot();  
		
		LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
        
        // Set lines visible
        renderer.setSeriesLinesVisible(graphIndex, visible);
	}
	
	public void append(MemoryData md) {
		// With 12 columns, one is removed and the new time makes 12 again. A time equal to an
		// existing column key overwrites that column instead of adding one.
		while (dataset.getColumnCount() >= MAX_MEMORY_VALUES) {
			dataset.removeColumn(0);
		}
		
		dataset.addValue(md.getInit(), initial, md.getTime());
		dataset.addValue(md.getUsed(), used, md.getTime());
		dataset.addValue(md.getCommitted(), committed, md.getTime());
		dataset.addValue(md.getMax(), max, md.getTime());
		int usedMemory = md.getUsed();
		// Background reflects used memory in MB: up to 1200 green, up to 2500 yellow, above that
		// red. Example: 1800 gives yellow.
		if (usedMemory <= 1200) {
			color = green;
		} else if (usedMemory <= 2500) {
			color = yellow;
		} else {
			color = red;
		}
		updateColors();
	}
	
	/**
	 * @return the actual chart
	 */
	public JFreeChart getChart() {
		return chart;
	}
	
	/**
	 * Update the plot and chart colors
	 */
	private void updateColors() {
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setBackgroundPaint(color);
		chart.setBackgroundPaint(color);  
	}
	
	private void customizeChart() {
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
        plot.setBackgroundPaint(color);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
        chart.setBackgroundPaint(color);  

		
		// Get plot renderer
		LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		// Lets the axis fit the data range instead of always starting at zero.
		rangeAxis.setAutoRangeIncludesZero(false);
		
		// Set font sizes
		Font font = rangeAxis.getTickLabelFont();
		int size = font.getSize();
		// Tick labels are two points smaller, e.g. 10 pt becomes 8 pt.
		size -= 2;
		Font smallFont = new Font(font.getName(), Font.PLAIN, size);
		rangeAxis.setTickLabelFont(smallFont);
		
		CategoryAxis domainAxis = plot.getDomainAxis();
		domainAxis.setLabelFont(smallFont);
		domainAxis.setTickLabelFont(smallFont);

		// Set plot line widths 
		BasicStroke stroke = new BasicStroke(3);
		renderer.setSeriesStroke(0, stroke);
		renderer.setSeriesStroke(1, stroke);
		renderer.setSeriesStroke(2, stroke);
		renderer.setSeriesStroke(3, stroke);
		// Set plot line colors
		renderer.setSeriesPaint(0, Color.BLUE);
		renderer.setSeriesPaint(1, Color.GREEN);
		renderer.setSeriesPaint(2, Color.ORANGE);
		renderer.setSeriesPaint(3, Color.RED);
	}

}
