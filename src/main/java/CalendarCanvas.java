/*
 * Draws two biorhythm charts, the upper one for one birthday and the lower one for the other, each
 * showing physical, emotional and intellectual cycles for the days around a query date. The
 * constructor scales the three sampled cycle tables to the canvas height. setDates replaces the
 * dates. paint turns each birthday into a day count, stored in cycleDay1 and cycleDay2, which the
 * shengli class later reads for its numeric view. Left and right keys move a cursor one day, or 8
 * pixels, at a time and shift the query date by a day when the cursor reaches an edge; the fire
 * key returns to today.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CalendarCanvas extends Canvas{
    private shengli midlet;
    private int width, height;
    private final int chartX1 = 0;
    // chartX1: x-coordinate origin of 1st curve chart
    private final int chartY1 = this.getHeight()/4;
    // chartY1: y-coordinate origin of 1st curve chart
    private final int chartX2 = 0;
    // chartX2: x-coordinate origin of 2nd curve chart
    private final int chartY2 = this.getHeight()*3/4;
    // chartY2: y-coordinate origin of 2nd curve chart
    private int cursorX;
    // cursorX: current position of cursor on the screen

    private Date queryDate;
    private Date herBirth;
    private Date myBirth;
    // myBirth: query date and birthdays extracted from shengli.java
    
    public Calendar calendar;
    /**
     * These are set only in paint, so code outside this class reads the values from the most
     * recent paint, not from the latest setDates.
     */
    public long cycleDay1, cycleDay2;
    // cycleDay1,2 = days from each birthday to the query date, minus one
    
    private int bodyCurve[] = 
    {0, 28, 54, 76, 91, 99, 99, 91, 76, 54, 28, 0,
    -28, -54, -76, -91, -99, -99, -91, -76, -54, -28, 0};
    // bodyCurve: values to be plotted in body curve
    private int emotionCurve[] = 
    {0, 23, 45, 64, 80, 92, 98, 100, 96, 87, 73, 55, 34, 12,
    -12, -34, -55, -73, -87, -96, -100, -98, -92, -80, -64, -45, -23, 0};
    // emotionCurve: values to be plotted in emotion curve
    private int intellectCurve[] =
    {0, 20, 38, 56, 71, 83, 92, 98, 100, 98, 92, 83, 71, 56, 38, 20, 
    0, -20, -38, -56, -71, -83, -92, -98, -100, -98, -92, -83, -71, -56, -38, -20, 0};
    // intellectCurve: values to be plotted in intellect curve

    public CalendarCanvas(shengli midlet, Date myBirth, Date herBirth, Date queryDate){
	this.midlet = midlet;
	this.myBirth = myBirth;
	this.herBirth = herBirth;
	this.queryDate = queryDate;
	// x = 64 is the query day's position, used by the fixed marker line in paint and restored by
	// the fire key.
	this.cursorX = 64;
	// Width and height are read once here, and both the scaling loops and paint use these stored
	// values.
	width = this.getWidth();
	height = this.getHeight();
        calendar = Calendar.getInstance();

      //sampled values; scale down according to canvas height
        for(int i = 0; i < bodyCurve.length ; i ++)
            bodyCurve[i] = bodyCurve[i] * height/600;
        // Multiplying before dividing keeps integer precision: with a height of 300, a sample of
        // 100 becomes 100*300/600 = 50, so peaks reach about a sixth of the height above or below
        // each chart axis.
        for(int i = 0; i < emotionCurve.length ; i ++)
            emotionCurve[i] = emotionCurve[i] * height/600;
        for(int i = 0; i < intellectCurve.length ; i ++)
            intellectCurve[i] = intellectCurve[i] * height/600;
     }


    //setDates: duplication of above operation, for revision of date value
    public void setDates(Date myBirth, Date herBirth, Date queryDate){
        this.myBirth = myBirth;
        this.herBirth = herBirth;
	this.queryDate = queryDate;
        // calendar follows queryDate so the date text in paint shows the new query day; the
        // constructor does not set it, so it holds the creation time until setDates or a key
        // changes it.
        this.calendar.setTime(queryDate);
    }

    protected void paint (Graphics g){
    // The millisecond difference divided by 86,400,000 ms per day gives whole days, truncated; a
    // query date exactly 30 days after a birthday gives 30 - 1 = 29.
    this.cycleDay1 = (queryDate.getTime() - myBirth.getTime())/86400000 -1;
    this.cycleDay2 = (queryDate.getTime() - herBirth.getTime())/86400000 -1;
    //this if statement is to make sure no index out of bound later
    if (cycleDay1 < 8)
        cycleDay1 = 8;
    // The smallest index paint uses is cycleDay - 8, at iX2 = 0, and Java's % keeps the sign of a
    // negative dividend. Any query date less than 9 days after a birthday is therefore drawn as
    // day 8.
    if (cycleDay2 < 8)
        cycleDay2 = 8;

    g.setColor(0xffffff);
    g.fillRect(0, 0, width, height);
    int oldColor = g.getColor();
        //Notice here chartX is set to fixed 0 so it can assume no position shift
        //while chartY only changes to set the position in the screen

    g.translate(chartX1 - g.getTranslateX(), chartY1 - g.getTranslateY());
    // translate is relative, so subtracting the current translation makes the origin exactly
    // (chartX1, chartY1), and the axis line drawn next lies at y = 0.
    g.setColor(0x000000);
    g.drawLine(0, 0, width, 0);
    for(int iX1 = 0, iX2 = 0; iX1 <= width; iX1 += 8, iX2 ++){
        g.setColor(0x000000);
        // Each day gets a tick mark rising 3 pixels above the axis.
        g.drawLine(iX1, 0, iX1, -3);
        g.setColor(0xff0000);
        // Values are negated because screen y grows downward, which puts positive phases above the
        // axis. The modulo by each table's length (23, 28 and 33 entries) wraps the day count into
        // its cycle: day 29 reads bodyCurve[6].
        g.drawLine(iX1, -bodyCurve[(int)(cycleDay1+iX2-8)%bodyCurve.length],
                          iX1 + 8, -bodyCurve[(int)(cycleDay1+iX2-7)%bodyCurve.length]);
            //iX2 counts the days from the left edge; the minus 8 places the
            //query day at the 8th step (x = 64), where the marker line is drawn.
            //The curve is set to step every 8 points.
        g.setColor(0x07d65f);
        g.drawLine(iX1, -emotionCurve[(int)(cycleDay1+iX2-8) % emotionCurve.length],
                              iX1 + 8, -emotionCurve[(int)(cycleDay1+iX2-7) % emotionCurve.length]);
        g.setColor(0x0000ff);
        g.drawLine(iX1, -intellectCurve[(int)(cycleDay1+iX2-8) % intellectCurve.length],
                              iX1 + 8, -intellectCurve[(int)(cycleDay1+iX2-7) % intellectCurve.length]);
    }
    // After the earlier translate the current translation equals (chartX1, chartY1), so adding
    // chartX1 - 2*chartX1 and chartY1 - 2*chartY1 returns the origin to the screen's top-left
    // before the second chart is placed.
    g.translate(chartX1 - 2 * g.getTranslateX(), chartY1 - 2 * g.getTranslateY());
    
    g.translate(chartX2 - g.getTranslateX(), chartY2 - g.getTranslateY());
    g.setColor(0x000000);
    g.drawLine(0, 0, width, 0);
    // This loop draws the same three curves as the upper chart, driven by cycleDay2 for the second
    // birthday.
    for(int iX1 = 0, iX2 = 0; iX1 <= width; iX1 += 8, iX2 ++){
        g.setColor(0x000000);
        g.drawLine(iX1, 0, iX1, -3);
        g.setColor(0xff0000);
        g.drawLine(iX1, -bodyCurve[(int)(cycleDay2+iX2-8)%bodyCurve.length],
                          iX1 + 8, -bodyCurve[(int)(cycleDay2+iX2-7)%bodyCurve.length]);
        g.setColor(0x07d65f);
        g.drawLine(iX1, -emotionCurve[(int)(cycleDay2+iX2-8) % emotionCurve.length],
                              iX1 + 8, -emotionCurve[(int)(cycleDay2+iX2-7) % emotionCurve.length]);
        g.setColor(0x0000ff);
        g.drawLine(iX1, -intellectCurve[(int)(cycleDay2+iX2-8) % intellectCurve.length],
                              iX1 + 8, -intellectCurve[(int)(cycleDay2+iX2-7) % intellectCurve.length]);
    }
    // This resets the origin to the top-left in the same way, so the marker and text below use
    // plain screen coordinates.
    g.translate(chartX2 - 2 * g.getTranslateX(), chartY2 - 2 * g.getTranslateY());
    g.setColor(0xd52efe);
    // The fixed marker sits at x = 64, the query day's step in both charts, leaving 3 pixels free
    // at the top and bottom.
    g.drawLine(64, height - 3, 64, 3);
    //the above initial line is for easy value query during later sliding
            

    Font oldFont = g.getFont();
    g.setColor(0xc8c8c8);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));    
    // The date text sits at y = 42, with the month and day centered under the x = 64 marker.
    g.drawString(calendar.get(Calendar.YEAR) + " 年", 0, 42, Graphics.TOP | Graphics.LEFT);
    g.drawString(" " + (calendar.get(Calendar.MONTH) + 1) + " 月 " + calendar.get(Calendar.DATE) + 
    " 日", 64, 42, Graphics.TOP | Graphics.HCENTER);//alter calendar field at left and right to display specific date

    String dayCN = " ";
    // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7; dayCN keeps its blank default for
    // any other value.
    switch (calendar.get(Calendar.DAY_OF_WEEK)){
        case Calendar.SUNDAY: dayCN = "日";break;
        case Calendar.MONDAY: dayCN = "一";break;
        case Calendar.TUESDAY: dayCN = "二";break;
        case Calendar.WEDNESDAY: dayCN = "三";break;
        case Calendar.THURSDAY: dayCN = "四";break;
        case Calendar.FRIDAY: dayCN = "五";break;
        case Calendar.SATURDAY: dayCN = "六";break;
    }
    //above switches days of the week to their Chinese counterparts
    g.drawString("星期" + dayCN, width, 42, Graphics.TOP | Graphics.RIGHT);
    g.setFont(oldFont);	
    
    //the following are for drawing the vertical line along with the cursor
    g.setColor(0x000000);
    g.drawLine(cursorX, height, cursorX, 0);
    // oldColor holds the white saved before the charts were drawn.
    g.setColor(oldColor);
    }

    /**
     * Each left or right press moves the cursor 8 pixels, one day along the curves. Only when the
     * cursor reaches or passes an edge is it clamped and the query date shifted by a day, so
     * further presses at an edge scroll the curves a day at a time while the cursor stays put.
     * From cursorX = 8, one left press gives 0 and also moves the date back.
     */
    protected void keyPressed(int keyCode){
    switch (this.getGameAction(keyCode)){
    case Canvas.LEFT:
            cursorX -= 8;
            if (cursorX <= 0){
                cursorX = 0;
                // setTime changes the queryDate object in place, so whoever passed this Date in
                // sees the change; calendar is then resynced for the date text.
                queryDate.setTime(queryDate.getTime() - 86400000);
                calendar.setTime(queryDate);
                repaint();
            }
            else 
	    repaint();
	    break;
	case Canvas.RIGHT:
            cursorX += 8;
            if(cursorX >= width){
                cursorX = width;
                plusQueryDate();
                repaint();
            }
            else 
	    repaint();
	    break;
        case Canvas.UP:
            // Up and down move the cursor straight to the right or left edge without changing the
            // date.
            cursorX = width;
            repaint();
            break;
	case Canvas.DOWN:
            cursorX = 0;
            repaint();
	    break;
	case Canvas.FIRE:
            cursorX = 64;
            // A new Date holds the current time, and the cursor returns to the fixed marker.
            queryDate = new Date();
            calendar.setTime(queryDate);
            repaint();
            break;

	}
    }

    /**
     * Advances the query date by one day and resyncs calendar; only the right key uses it, while
     * the left key does the reverse inline.
     */
    private void plusQueryDate(){
    queryDate.setTime(queryDate.getTime() + 86400000);
    calendar.setTime(queryDate);
    }

}
