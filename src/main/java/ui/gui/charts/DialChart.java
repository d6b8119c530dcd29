/*
 * Draws a dial with two scales for one quantity: an outer 0–100 % scale read by the needle and an
 * inner count scale whose top is set by setLimit. setData turns a used count into a percentage of
 * that top and stores the count. It then walks the needle to the new percentage in 0.01 steps,
 * repainting each time. The needle walk sleeps on the calling thread, so setData returns only when
 * the needle arrives.
 */
package ui.gui.charts;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Point;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.StandardGradientPaintTransformer;

/** 
 * This Class is used for creating a Dial chart for 
 * showing the current status of available connections
 * to remote servers
 */
public class DialChart {
    
    /**
     * percentData holds the fraction used (0.0 to 1.05) for the needle; numData holds the raw
     * count for the inner scale.
     */
    private DefaultValueDataset percentData = new DefaultValueDataset(0.0);
    private DefaultValueDataset numData = new DefaultValueDataset(0.0);
    private DialPlot dialplot;
    private JFreeChart chart;
    private ChartPanel panel;
    private final String title;
    
    /** 
     * Creates an instance of DialChart 
     *
     * @param title The title of the chart
     */
    public DialChart(String title) {
        this.title = title;
        initComponents();
    }

    /**
     * Method for creating a Gradient Paint for the Dial Chart
     * 
     * @param gp The GradientPaint for background
     */
    public void setBackground(GradientPaint gp) {
    	DialBackground db=new DialBackground(gp);
    	db.setGradientPaintTransformer(new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL));
    	dialplot.setBackground(db);
    }
    
    private void initComponents(){
        dialplot = new DialPlot();        
        dialplot.setView(0.0, 0.0, 1.0, 1.0);
        dialplot.setDataset(0, percentData);
        dialplot.setDataset(1, numData);
        
        DialTextAnnotation titleAnnotation = new DialTextAnnotation(title);
        titleAnnotation.setFont(new Font("Dialog", Font.BOLD, 14));
        titleAnnotation.setRadius(0.7);
        dialplot.addLayer(titleAnnotation);

        StandardDialFrame df = new StandardDialFrame();
        dialplot.setDialFrame(df);
        
        GradientPaint gp=new GradientPaint(new Point(), new Color(255, 255, 255),
                 new Point(), new Color(175, 210, 225));
        setBackground(gp);

        // The two angles go in as start angle and extent, so each scale sweeps 300 degrees
        // clockwise from -120.
        double lowerAngle = -120.0;
        double upperAngle = -300.0;
        
        // The bounds run from 0 to 1, with a major tick every 0.1 and 4 minor ticks between. The
        // "##%" format shows 0.1 as "10%".
        StandardDialScale percentScale =
                new StandardDialScale(0.0, 1.0, lowerAngle, upperAngle, 0.1, 4); 
        percentScale.setFirstTickLabelVisible(true);
        percentScale.setTickRadius(0.85);
        percentScale.setTickLabelFormatter(new DecimalFormat("##%"));
        percentScale.setTickLabelOffset(0.15);
        percentScale.setTickLabelFont(new Font("Dialog", Font.PLAIN, 14));
        percentScale.setTickLabelPaint(Color.BLACK);
        dialplot.addScale(0, percentScale);
        
        // The upper bound stays 0 until setLimit is called, and setData treats a limit of 0 as 0
        // %.
        StandardDialScale numScale =
                new StandardDialScale(0.0, 0.0, lowerAngle, upperAngle, 1.0, 1); 
        numScale.setFirstTickLabelVisible(true);
        numScale.setTickRadius(0.55);
        numScale.setTickLabelFormatter(new DecimalFormat("##"));
        numScale.setTickLabelOffset(0.15);
        numScale.setTickLabelFont(new Font("Dialog", Font.PLAIN, 10));
        numScale.setTickLabelPaint(Color.BLACK);
        
        dialplot.addScale(1, numScale);

        // The green, orange and red bands mark the 0–50 %, 50–70 % and 70–100 % parts of the
        // percent scale, drawn just inside the tick labels.
        StandardDialRange lightRange =
                new StandardDialRange(0.0, 0.5, Color.green);
        lightRange.setInnerRadius(0.89);
        lightRange.setOuterRadius(0.92);
        dialplot.addLayer(lightRange);

        StandardDialRange moderateRange =
                new StandardDialRange(0.5, 0.7, Color.orange);
        moderateRange.setInnerRadius(0.89);
        moderateRange.setOuterRadius(0.92);
        dialplot.addLayer(moderateRange);

        StandardDialRange heavyRange =
                new StandardDialRange(0.7, 1.0, Color.red);
        heavyRange.setInnerRadius(0.89);
        heavyRange.setOuterRadius(0.92);
        dialplot.addLayer(heavyRange);
        
        // The pin reads dataset 0, so it points to the fraction in percentData.
        DialPointer percentNeedle = new DialPointer.Pin(0);
        percentNeedle.setRadius(0.75);
        dialplot.addLayer(percentNeedle);
        
        // This maps the count dataset to the inner scale, so its values are read against the limit
        // and not the 0–1 range.
        dialplot.mapDatasetToScale(1, 1);

        DialCap cap = new DialCap();
        cap.setRadius(0.10);
        dialplot.setCap(cap);
        
        
        // The title is drawn inside the dial as an annotation, so the chart gets no title and no
        // legend.
        chart = new JFreeChart(null,JFreeChart.DEFAULT_TITLE_FONT,dialplot,false);
        panel = new ChartPanel(chart);
        panel.setPopupMenu(null);
        chart.setBackgroundPaint(Color.white);
    }
    
    /**
     * Method for setting the maximum limit for the Dial.
     *
     * @param limit The integer value for maximum limit
     */
    public void setLimit(int limit) {
        StandardDialScale scale = (StandardDialScale)dialplot.getScale(1);
        // The scale is changed only when the limit differs. The increment is ceil(limit / 12), so
        // a limit of 30 gives a step of 3 and ticks 0, 3, …, 30.
        int currentLimit = (int)scale.getUpperBound();

        if(currentLimit != limit) {
            scale.setUpperBound(limit);
            int increment = (int)Math.ceil((limit)/12.0);
            scale.setMajorTickIncrement(increment);
            panel.repaint();
        }
    }
    
    /**
     * Method for setting data for the Dial.
     *
     * @param numUsed The used integer count from limit set for the Dial
     */
    public void setData(int numUsed) {
        
        StandardDialScale scale = (StandardDialScale)dialplot.getScale(1);
        int  limit = (int)scale.getUpperBound();

        int percent=0;

        if(limit != 0) {
            // Integer arithmetic truncates: 7 used of 20 gives 700 / 20 = 35, so the needle goes
            // to 0.35.
            percent = (numUsed*100)/limit;
        }

        // The cap at 105 lets the needle pass the 100 % end only slightly when usage exceeds the
        // limit.
        if (percent > 105)
            percent = 105;

        numData.setValue(numUsed);
        double current = percentData.getValue().doubleValue();
        double theNew = ((double)percent/100);
        double diff = current - theNew;

        // Locale.ROOT makes the format use a '.' separator that Double.valueOf can parse. Rounding
        // to two decimals each step makes diff land exactly on 0, so the loop ends. For 0.35 to
        // 0.38, diff goes -0.03, -0.02, -0.01, 0, with three needle steps.
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        
        // move the needle towards the new value in steps of 0.01
        try {
            if(diff < 0.0) {
                while(diff < 0.0) {                   
                    diff = Double.valueOf(twoDForm.format(diff+0.01));
                    current = Double.valueOf(twoDForm.format(current+0.01));
                    percentData.setValue(current);
                    // Each 0.01 step holds the caller for 10 ms, so a full swing from 0 to 1.05
                    // takes about a second.
                    Thread.sleep(10);
                    panel.repaint();
                }
            }
            
            else if(diff > 0.0) {
                while(diff > 0.0) {                    
                    diff = Double.valueOf(twoDForm.format(diff-0.01));
                    current = Double.valueOf(twoDForm.format(current-0.01));
                    percentData.setValue(current);
                    Thread.sleep(10);
                    panel.repaint();
                }
            }
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        panel.repaint();
    }
    
    /**
     * Method for getting the panel with DialChart.
     *
     * @return The ChartPanel with the chart
     */
    public ChartPanel getPanel() {
        return panel;
    }
}
