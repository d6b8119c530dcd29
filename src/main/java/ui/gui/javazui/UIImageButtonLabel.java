/*
 * Extends UIButton, passing position and size straight to its constructor.
 */
package ui.gui.javazui;

public class UIImageButtonLabel extends UIButton {
   UIImageButton button_image;
   UILabel button_label;

   public UIImageButtonLabel(int _x, int _y, int _width, int _height)
   {
      super(_x, _y, _width, _height);
   }
}
