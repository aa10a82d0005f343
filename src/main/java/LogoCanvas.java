/*
 * Shows a splash screen that alternates between two logo images on a blue background. A Timer
 * waits one second, then ticks once a second; each tick advances frame and asks for a repaint, and
 * paint draws the image that frame selects, centered on the canvas. stopTimer must be called when
 * the splash is left, or the task keeps repainting in the background.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LogoCanvas extends Canvas {
    private static final int IMAGE_COUNT  = 2;
    
    private shengli midlet;
    private Image images[];
    int frame = 0;
    private Timer timer;
    private TimerTask timerTask;
    
    public LogoCanvas(shengli midlet){
        this.midlet = midlet;
        images = new Image[IMAGE_COUNT];
        try{
            images[0] = Image.createImage("/pic/logo1.png");
            images[1] = Image.createImage("/pic/logo2.png");
        }catch (IOException ex){
            ex.printStackTrace();
        }
        //启动计时器
        timer = new Timer();
        timerTask = new TimerTask(){
            public final void run(){
                // Taking the value modulo IMAGE_COUNT makes frame cycle 0, 1, 0, 1, so it always
                // stays within the images array.
                frame = (frame + 1) % IMAGE_COUNT;
                repaint();
            }
        };
        timer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }
    
    public void paint(Graphics g)
    {
    	g.setColor(0, 0, 0xff);
    	g.fillRect(0, 0, getWidth(), getHeight());
    	g.drawImage(images[frame], getWidth() / 2, getHeight() / 2, 
                Graphics.HCENTER | Graphics.VCENTER);
    }
    
    public void stopTimer(){
        timerTask.cancel();
        timer.cancel();
    }
}
