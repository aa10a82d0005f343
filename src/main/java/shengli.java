/*
 * Runs the biorhythm app: a splash canvas, a settings form with three date fields, the curve
 * canvas, a numeric results form, a help form and two alerts, all switched by commandAction. The
 * constructor builds every screen up front and loads two saved birthdays from the record store
 * "mybirth", where records 1 and 2 hold each birthday as a decimal millisecond count. The curve
 * command copies the form's dates into the curve canvas. The numeric view then reads the day
 * counts that canvas computed at its last paint and looks them up in its own unscaled copies of
 * the cycle tables.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class shengli extends MIDlet implements CommandListener {
    private Display display;
    private LogoCanvas logoCanvas;
    private CalendarCanvas calendarCanvas;
    private Form inputForm;
    private Form helpForm;
    private Form resultForm;

    private RecordStore store;

    private StringItem intellectItem;
    private StringItem emotionItem;
    private StringItem physicalItem;
    private StringItem dateItem;//used for displaying the query date
    private StringItem predictionItem;

    public DateField myBirthField;
    public DateField herBirthField;
    public DateField queryField;
    public Date myBirth;
    public Date herBirth;
    public Date queryDate;
    public Date myBirthPicked;
    public Date herBirthPicked;
    String myBirthStr;
    String herBirthStr;
    
    private Alert authorAlert;
    private Alert savedAlert;
    
    private Command curveCommand = new Command("曲线", Command.SCREEN, 1);
    private Command settingsCommand = new Command("设置", Command.SCREEN, 1);
    /**
     * commandAction compares Command objects by reference; this one backCommand serves the help,
     * input and result forms and always leads back to the curve canvas.
     */
    private Command backCommand = new Command("返回", Command.BACK, 1);
    private Command exitCommand = new Command("退出", Command.EXIT, 1);
    private Command helpCommand = new Command("帮助", Command.HELP, 2);
    private Command numberCommand = new Command("数字", Command.SCREEN, 1);
    private Command authorCommand = new Command("作者", Command.EXIT, 1);
    private Command saveCommand = new Command("保存生日", Command.SCREEN, 2);
    
    
    /**
     * These hold the same samples as in CalendarCanvas but are never scaled, so the numbers shown
     * range from -100 to 100; each table's length (23, 28, 33) is the cycle period used by the
     * modulo lookups.
     */
    private int bodyCurve[] = {0, 28, 54, 76, 91, 99, 99, 91, 76, 54, 28, 0, 
        -28, -54, -76, -91, -99, -99, -91, -76, -54, -28, 0};
    // 体力曲线上各天的取值
    private int emotionCurve[] = {0, 23, 45, 64, 80, 92, 98, 100, 96, 87, 73, 55, 34, 12, 
        -12, -34, -55, -73, -87, -96, -100, -98, -92, -80, -64, -45, -23, 0};
    // 情绪曲线上各天的取值
    private int intellectCurve[] = {0, 20, 38, 56, 71, 83, 92, 98, 100, 98, 92, 83, 71, 56, 38, 20, 
        0, -20, -38, -56, -71, -83, -92, -98, -100, -98, -92, -83, -71, -56, -38, -20, 0};
    // 智力曲线上各天的取值
    
    
    public shengli(){
        display = Display.getDisplay(this);
        
        // 作者信息提示绘制
        authorAlert = new Alert("作者信息",  "免费软件作者:李明\n邮箱:author@mail.example\nQQ:\n10000000", null, AlertType.INFO);
        savedAlert = new Alert("提示信息", "保存成功，谢谢使用", null, AlertType.INFO);
        // The save notice closes itself after 2000 ms, while authorAlert keeps its default
        // timeout.
        savedAlert.setTimeout(2000);
        // 作者信息提示完毕
        
        // LogoCanvas初始化
        logoCanvas=new LogoCanvas(this);
        logoCanvas.addCommand(curveCommand);
        logoCanvas.addCommand(authorCommand);
        logoCanvas.setCommandListener(this);
	// LogoCanvas初始化完毕
        
        myBirth = new Date();
        herBirth = new Date();
        queryDate = new Date();
        try{
            // Passing true creates the store if it does not exist yet.
            store = RecordStore.openRecordStore("mybirth", true);
        }catch(RecordStoreException ex){
        }
        try{
            // Records are read only from an open, non-empty store. Records 1 and 2 are taken to be
            // the two birthdays written by saveCommand, each parsed from decimal text back into
            // milliseconds.
            if (store != null && store.getNumRecords() > 0){
                byte[] myBirthBytes = store.getRecord(1);
                byte[] herBirthBytes = store.getRecord(2);
                myBirthStr = new String(myBirthBytes);
                herBirthStr = new String(herBirthBytes);
                myBirth.setTime(Long.parseLong(myBirthStr));
                herBirth.setTime(Long.parseLong(herBirthStr));
            }
        }catch(RecordStoreException ex){
        }
        
        // CaledarCanvas初始化
        calendarCanvas = new CalendarCanvas(this, myBirth, herBirth, queryDate);
        calendarCanvas.addCommand(numberCommand);
        calendarCanvas.addCommand(helpCommand);
        calendarCanvas.addCommand(settingsCommand);
        calendarCanvas.addCommand(exitCommand);
        
        calendarCanvas.setCommandListener(this);
	// CalendarCanvas初始化完毕


	// 帮助窗口初始化
        helpForm = new Form("帮助文件");
        helpForm.append("红线：体力线\n绿线：情绪线\n蓝线：智力线\n紫色竖线：指示查询日的位置\n");
        helpForm.append("曲线：顶部为你的生理曲线，底部为另一个人的生理曲线。曲线可以左右移动来自由地变换查询日期，按键5可以恢复到今天的位置\n");
        helpForm.append("各个选项作用的说明：\n数字选项：以数字方式显示两人在查询日的各项状态\n");
        helpForm.append("曲线选项：以曲线方式显示两人在查询日期前后8天内的生理曲线\n");
        helpForm.append("设置选项：可以输入两个人的生日以及查询日期（默认为当天）\n");
        helpForm.append("保存生日：保存你输入的两个人的生日，再次打开程序时就不必重新设置了");
        
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
	// 帮助窗口初始化完毕
        
        // 日期输入窗口初始化
        myBirthField = new DateField("我的生日", DateField.DATE);
        // The form fields start at the loaded birthdays, or at today when none were saved.
        myBirthField.setDate(myBirth);
        herBirthField = new DateField("她(他)的生日", DateField.DATE);
        herBirthField.setDate(herBirth);
        queryField = new DateField("查询的日期", DateField.DATE);
        queryField.setDate(queryDate);
        inputForm = new Form("请输入生日");
        inputForm.append(myBirthField);
        inputForm.append(herBirthField);
        inputForm.append(queryField);
	// 生日输入窗口初始化完毕
        
        inputForm.addCommand(backCommand);
        inputForm.addCommand(curveCommand);
        inputForm.addCommand(helpCommand);
        inputForm.addCommand(saveCommand);
        inputForm.setCommandListener(this);
        
        resultForm = new Form("查询日指数");
        // Every result item starts blank and is filled each time the numeric view is chosen.
        dateItem = new StringItem(""," ");
        resultForm.append(dateItem);
        predictionItem = new StringItem("心情预测"," ");
        resultForm.append(predictionItem);
        intellectItem = new StringItem("智力指数"," ");
        resultForm.append(intellectItem);
        emotionItem = new StringItem("情绪指数"," ");
        resultForm.append(emotionItem);
        physicalItem = new StringItem("体力指数"," ");
        resultForm.append(physicalItem);
        resultForm.addCommand(backCommand);
        resultForm.setCommandListener(this);
    }
    
    public void startApp(){
        // The splash canvas is shown each time the platform starts or resumes the MIDlet.
        display.setCurrent(logoCanvas);
    }
    
    public void pauseApp(){
    }
    
    public void destroyApp(boolean unconditional){
        try{
            // Both exception cases are ignored, so shutdown goes on even if closing the store
            // fails.
            if (store != null){
                store.closeRecordStore();
            }
        }catch (RecordStoreNotOpenException ex){
        }catch(RecordStoreException ex){
        }
    }
    
    public void commandAction(Command c, Displayable s){
        if (c == curveCommand){
            // This ends the splash animation and its timer; further curve commands from the input
            // form cancel the already cancelled task and timer again, with no effect.
            logoCanvas.stopTimer();
            // The canvas takes the form's current dates, so unsaved edits are shown too; repaint
            // makes paint recompute cycleDay1 and cycleDay2.
            calendarCanvas.setDates(myBirthField.getDate(), herBirthField.getDate(), queryField.getDate());
            calendarCanvas.repaint();
            display.setCurrent(calendarCanvas);
            
        }else if (c == settingsCommand){
            display.setCurrent(inputForm);
            
        }else if (c == saveCommand){
            myBirthPicked = myBirthField.getDate();
            herBirthPicked = herBirthField.getDate();
            // Each birthday is stored as the decimal text of its millisecond value: a Date at
            // 86400000 ms is written as the 8 bytes of "86400000".
            byte[] myBirthBytes = Long.toString(myBirthPicked.getTime()).getBytes();
            byte[] herBirthBytes = Long.toString(herBirthPicked.getTime()).getBytes();
            try{
                if (store == null){
                    throw new RecordStoreNotOpenException("mybirth");
                }
                // Existing records are overwritten in place as IDs 1 and 2. In an empty store the
                // two addRecord calls receive IDs 1 and 2 in order, which matches what the
                // constructor's getRecord calls read.
                if (store.getNumRecords() > 0){
                    store.setRecord(1, myBirthBytes, 0, myBirthBytes.length);
                    store.setRecord(2, herBirthBytes, 0, herBirthBytes.length);
                }else{
                    store.addRecord(myBirthBytes, 0, myBirthBytes.length);
                    store.addRecord(herBirthBytes, 0, herBirthBytes.length);
                }
            }catch(RecordStoreException ex){
                display.setCurrent(new Alert("提示信息", "保存失败", null, AlertType.ERROR), display.getCurrent());
                return;
            }
            // Passing the current screen as the next displayable returns to the input form once
            // the two-second timeout ends.
            display.setCurrent(savedAlert, display.getCurrent());
            
        }else if(c == numberCommand){
            // These use the day counts from the canvas's last paint. cycleDay1 = 30 gives emotion
            // index 30 % 28 = 2 (45), physical 30 % 23 = 7 (91) and intellect 30 % 33 = 30 (-71).
            int myEmotion = emotionCurve[(int)calendarCanvas.cycleDay1 % emotionCurve.length];
            int myPhysical = bodyCurve[(int)calendarCanvas.cycleDay1 % bodyCurve.length];
            int myIntellect = intellectCurve[(int)calendarCanvas.cycleDay1 % intellectCurve.length];
            int herEmotion = emotionCurve[(int)calendarCanvas.cycleDay2 % emotionCurve.length];
            int herPhysical = bodyCurve[(int)calendarCanvas.cycleDay2 % bodyCurve.length];
            int herIntellect = intellectCurve[(int)calendarCanvas.cycleDay2 % intellectCurve.length];
            // Emotion, intellect and physical are weighted 50, 35 and 15 percent. For the values
            // above, (45*50 + -71*35 + 91*15)/100 = 1130/100 = 11, since integer division
            // truncates toward zero.
            int myPredict = (myEmotion * 50 + myIntellect * 35 + myPhysical * 15)/100;
            int herPredict = (herEmotion * 50 + herIntellect * 35 + herPhysical * 15)/100;
            // The date comes from the canvas's calendar, which is the query date as last set by
            // setDates or the keys; Calendar.MONTH is zero-based, hence the + 1.
            dateItem.setText(calendarCanvas.calendar.get(Calendar.YEAR)+"年"+
            (calendarCanvas.calendar.get(Calendar.MONTH) + 1)+"月"+
            calendarCanvas.calendar.get(Calendar.DATE)+"日");
            predictionItem.setText("    我的 " + myPredict + "\n    她(他)的 " + herPredict);
            physicalItem.setText("    我的 " + myPhysical + "\n    她(他)的 " + herPhysical);
            intellectItem.setText("    我的 " + myIntellect + "\n    她(他)的 " + herIntellect);
            emotionItem.setText("    我的 " + myEmotion + "\n    她(他)的 " + herEmotion);
            display.setCurrent(resultForm);
        }else if (c == backCommand){
            // Back always returns to the curve canvas, whichever form it was pressed on.
            display.setCurrent(calendarCanvas);
            
        }else if (c == helpCommand){
            display.setCurrent(helpForm);
            
        }else if (c == authorCommand){
            // 显示作者信息
            display.setCurrent(authorAlert, display.getCurrent());
        }else if (c == exitCommand){
            // destroyApp closes the record store before notifyDestroyed tells the platform the
            // MIDlet has ended.
            destroyApp(false);
            notifyDestroyed();
        }
    }
}
