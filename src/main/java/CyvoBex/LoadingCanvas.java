/*
 * Shows three images in turn, each for a countdown of update calls, then hands over to the main
 * menu. The second image is loaded when the count of 10 runs out, and the count restarts at 5. The
 * third image is loaded when that count runs out, and the next update stops the loop, plays a tone
 * and passes that image to CatMID.showMainMenu.
 */
package CyvoBex;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingCanvas extends GameCanvasBase{

    private Image image = null;
    private int countdown = 10;
    private boolean boxShown = false;

    public void update() {
        if (countdown > 0) {
            try {
                // Load failures are swallowed; if the second image fails, boxShown stays false and
                // countdown stays 0, so the next update ends the screen.
                --countdown;
                if (countdown == 0) {
                    if (boxShown) {
                        image = Image.createImage("/st.png");
                    } else {
                        image = Image.createImage("/box.png");
                        boxShown = true;
                        countdown = 5;
                    }
                }
                repaint();
                
            } catch(Exception e) {
            }

            return ;
        }
        else {
            terminate();
        }

        byte[] toneSequence = new byte[]{0x02,0x4a,0x3a,0x40,0x04,0x00,0x31,0x26,0x46,0x24,0x62,0x45,(byte)0xa4,0x20,(byte)0x83,0x0d,
                0x21,0x04,(byte)0x95,(byte)0x89,0x58,(byte)0x95,0x69, 0x08,0x11,0x69,0x08,0x11,(byte)0x89,0x58,(byte)0x98,0x69, 0x08,0x18,0x69,0x08,0x16,(byte)0x89,0x58,(byte)0x93,0x48,0x00,};
        Sound s = new Sound(toneSequence, Sound.FORMAT_TONE);
        s.setGain(240);
        s.play( 1 ); // play once
        CatMID.showMainMenu(image);
    }

    public LoadingCanvas(CatMID midlet) {
        super(midlet);
        try{
            // Stores the canvas size in GameCanvasBase's static screen fields, which ChoiceMenu
            // reads in its constructor.
            SCREEN_WIDTH = getWidth();
            SCREEN_HEIGHT = getHeight();
            image = Image.createImage("/mt.png");
            frameDelay = 400;
            tryStart();
        }catch(Exception e)
        {
        }
    }

    /**
     * Any key only shortens the current stage: a count of 7 becomes 1, so the next update reaches
     * 0 and moves on.
     */
    protected void keyPressed(int keyCode)
    {
        if (countdown > 1)
            countdown = 1;
    }

    protected void paint(Graphics g)
    {
        int screenWidth = GameCanvasBase.SCREEN_WIDTH;
        int screenHeight = GameCanvasBase.SCREEN_HEIGHT;
        if(image==null) return;
        // A count of 0 means the last image is shown and the hand-over is pending, so the
        // background and caption change.
        if (countdown <= 0)
            g.setColor(0xB3A8CA);
        else
            g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth,screenHeight);
        g.drawImage(image,screenWidth/2,screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        if (countdown <= 0) {
            MainMenuCanvas.drawShadowText("载入中，请等待....",4,screenHeight-20,g);
        } else {
            MainMenuCanvas.drawShadowText("按键继续(" + countdown + ")",4,screenHeight-20,g);
        }
    }
}
