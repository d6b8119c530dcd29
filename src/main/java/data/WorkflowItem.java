/*
 * Canvas items report their position and accept a new one as separate x and y values.
 */
package data;

/**
 * Something that is placed on a workflow canvas.
 */
public interface WorkflowItem {

    public Position getPosition();

    public void setPosition(int x, int y);
}
