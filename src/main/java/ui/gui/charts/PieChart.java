package ui.gui.charts;

import java.awt.Color;
import java.awt.Paint;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/**
 * Class for creating a Pie chart
 */
public class PieChart {
    
    private DefaultPieDataset dataset = new DefaultPieDataset();
    private PiePlot3D plot;
    private JFreeChart piechart;
    private ChartPanel panel;
    private final String title;
    
    /**
     * Creates a new instance of PieChart 
     * @param title The title of the chart
     */
    public PieChart(String title) {
        this.title = title;
        initComponents();
    }
    
    private void initComponents() {
        
        // No legend, no tooltips, no URLs. Each section's label carries its name instead.
        piechart = ChartFactory.createPieChart3D(
            title,
            dataset,
            false,
            false,
            false);

        plot = (PiePlot3D)piechart.getPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setNoDataMessage("No data available");
        plot.setOutlinePaint(Color.white);
        // Angles count anticlockwise from three o'clock, so 270 starts the first section at the
        // bottom, not the default top (90).
        plot.setStartAngle(270);
        plot.setLabelGenerator(new CustomLabelGenerator());
        plot.setLabelGap(0.02);
        // Labels wrap at 20% of the plot width.
        plot.setMaximumLabelWidth(0.20);
        plot.setForegroundAlpha(0.5f);
        // Null paints draw labels with no border and no shadow.
        plot.setLabelOutlinePaint(null);
        plot.setLabelShadowPaint(null);
        plot.setLabelBackgroundPaint(Color.WHITE);

        panel = new ChartPanel(piechart);
        panel.setPopupMenu(null);
    }
    
    /**
     * Method for setting the color for a section
     * @param key The key of the section
     * @param paint The Paint for the section
     */
    public void setSeriesColor(String key, Paint paint) {
        // Paint is keyed by section name. It survives setData and may be set before the key has
        // data.
        plot.setSectionPaint(key, paint);
    }
    
    /**
     * Method for setting the title for the chart.
     * @param title The title of the chart
     */
    public void setTitle(String title) {
        piechart.setTitle(title);
        panel.repaint();
    }

    /**
     * Method for setting data for the Pie chart.
     * @param data The Map<String, Integer> representing the data
     */
    public void setData(Map<String,Integer> data) {
        // Sections follow the map's iteration order.
        dataset.clear();
        for( String key : data.keySet() ) {
            dataset.setValue(key, data.get(key));
        }
        panel.repaint();
    }

    /**
     * Method for getting the panel with PieChart.
     * @return The ChartPanel with the chart
     */
    public ChartPanel getPanel() {
        return panel;
    }

    /**
     * This Class is used for creating a Custom Labels for a Pie Chart
     */
    static class CustomLabelGenerator implements PieSectionLabelGenerator {
        
        
        public String generateSectionLabel(PieDataset dataset, Comparable key) {
            if(dataset == null) return null;
            int total = 0, value;
            for(int i=0; i<dataset.getItemCount(); i++) {
                // Every value must be an Integer, as setData stores. The total is recomputed for
                // each section label.
                total += (Integer)dataset.getValue(i);
            }
            
            value = (Integer)dataset.getValue(key);

            double percent = 0.0;
            if(total != 0) {
                // For example, 3 out of a total of 8 gives "name\n3 (37.5%)". A zero total shows
                // 0%.
                percent = ((double)value * 100.0)/total;
            }
            DecimalFormat df = new DecimalFormat("#.##");
            return key+"\n"+value+" ("+df.format(percent)+"%)";
        }

        public AttributedString generateAttributedSectionLabel(PieDataset pd, Comparable cmprbl) {
            // No attributed label is supplied. generateSectionLabel provides the only label text.
            return null;
        }
    }
}
