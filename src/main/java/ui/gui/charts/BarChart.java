package ui.gui.charts;

import java.awt.Color;
import java.awt.Paint;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.text.TextBlockAnchor;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

/**
 * Class for creating a Bar chart
 */
public class BarChart {
    
    private DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    private CategoryPlot plot;
    private JFreeChart barchart;
    private ChartPanel panel;
    private final String title;
    
    /**
     * Creates a new instance of BarChart 
     *
     * @param title The title for the chart
     */
    public BarChart(String title) {
        this.title = title;
        initComponents();
    }
    
    private void initComponents() {
        
        // Arguments: no category axis label, value axis labelled "Usage", legend and tooltips on,
        // no URLs.
        barchart = ChartFactory.createBarChart3D(
            title,
            null,
            "Usage",
            dataset,
            PlotOrientation.VERTICAL,
            true,
            true,
            false);
        
        // get a reference to the plot for further customization
        plot = barchart.getCategoryPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setNoDataMessage("No data available");
        plot.setOutlinePaint(Color.white);
        plot.setForegroundAlpha(0.6f);
        
        CategoryAxis axis = plot.getDomainAxis();
        CategoryLabelPositions p = axis.getCategoryLabelPositions();
        // Left-aligns category labels and caps their width at 30% of the category range. This
        // applies only where the left position is used.
        CategoryLabelPosition left = new CategoryLabelPosition(
                RectangleAnchor.LEFT, TextBlockAnchor.CENTER_LEFT,
                TextAnchor.CENTER_LEFT, 0.0, CategoryLabelWidthType.RANGE,
                0.30f);
        axis.setCategoryLabelPositions(
                CategoryLabelPositions.replaceLeftPosition(p, left));

        panel = new ChartPanel(barchart);
        // With no popup menu, right-click offers no save, print or zoom.
        panel.setPopupMenu(null);
    }
    
    /**
     * Method for setting the color for a series
     * 
     * @param series The name of the series
     * @param paint The Paint for the series
     */
    public void setSeriesColor(String series, Paint paint) {
        BarRenderer renderer = (BarRenderer)plot.getRenderer();
        // The paint is stored by row index, not by name. The series must already be in the
        // dataset, or getRowIndex gives -1. If a later setData orders keys differently, the
        // colours land on other series.
        int seriesIndex = dataset.getRowIndex(series);
        renderer.setSeriesPaint(seriesIndex, paint);
        panel.repaint();
    }
    
    /**
     * Method for setting data for the bar chart
     * 
     * @param data The data for the chart to draw
     */
    public synchronized void setData(Map<String,Integer> data) {
        // Each key becomes its own series under a single empty-named category. All bars therefore
        // stand in one group and only the legend tells them apart. Series order follows the map's
        // iteration order.
        dataset.clear();
        String time = "";
        for( String key : data.keySet() ) {
            dataset.addValue(data.get(key), key, time);
        }
        panel.repaint();
    }

    /**
     * Method for obtaining the current time
     * 
     * @return The current timestamp in a String format
     */
    private String getTimestamp() {
        Date d = new Date();
        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        String timestamp = df.format(d);
        return timestamp;
    }
    
    /**
     * Method for getting the reference to the panel
     * 
     * @return The ChartPanel object for the Bar chart
     */
    public ChartPanel getPanel() {
        return panel;
    }
}
