/*
 * Runs a background thread that talks to a controller board over either a TCP socket or a serial
 * port, driven by a four-state loop in run(). STOPPED waits for a connect request and hands the
 * opening of the link to a KernelConnecter thread. IDLE picks, in that order, a queued command,
 * pending input or the next block poll. SENDING_COMMAND waits out the inter-message delay before
 * writing, and WAITING_FOR_REPLY cuts received bytes into '<'…'\n' frames that parseMessages
 * routes to the console, timers and nodes. Swing timers report timeouts, the delay and pings
 * through actionPerformed, and jssc delivers serial bytes through serialEvent; these threads share
 * inDataArray, which is locked, plus a set of flags.
 */
package connection;

import ValnoVik.AppOptions;

import connection.XMLCommands.Cmd;
import connection.gui.ConnectDialog;
import connection.gui.ErrorDialog;
import connection.gui.InfoDialog;
import connection.gui.TerminalDialog;
import connection.testProtocol.TestCmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import nodes.AFOSystemManager;
import nodes.AfoDBDao;
import nodes.Project;
import nodes.devices.GenericNode;
import nodes.devices.ITimer;
import nodes.devices.MonitorNode_2;
import nodes.devices.MonitorNode_4;

import org.openide.util.Exceptions;

import sceneManager.AFONode;

/**
 * Starts itself from the constructor and is both the Swing timer listener and the jssc port
 * listener, so its fields are touched by the kernel thread, the event dispatch thread and the
 * serial event thread.
 */
public class SerialKernel extends Thread implements IKernel ,ActionListener, SerialPortEventListener
{
    
    /**
     * Read only in the STOPPED state of the run loop; cleared there once a connecter is started
     * and again by the connecter when it finishes, whether it succeeded or not.
     */
    private boolean connect = false;
    // Internationalization stuff
    Locale currentLocale;
    ResourceBundle messages;
    private AppOptions options = new AppOptions();

    /**
     * When true the STOPPED state starts the connecter without creating or showing a
     * ConnectDialog.
     */
    boolean connectSilently = false;
    
    /**
     * Its ticks only set timeoutExpired through actionPerformed; WAITING_FOR_REPLY polls that
     * flag, so a timeout is acted on at the next loop pass rather than in the timer callback.
     */
    Timer timeoutTimer;
    private boolean timeoutExpired = false;
    Timer queueDelayTimer;
    /**
     * Starts true so the first queued command can be sent at once; it goes false after each reply
     * and true again when queueDelayTimer fires or a timeout occurs.
     */
    private boolean queueDelayExpired = true;
    /**
     * Created in the constructor but started only by connectEthernet; each tick queues a time
     * query and the timer is then replaced by a fresh one.
     */
    Timer pingTimer;
    final int PING_INTERVAL_MS = 30000;
    /**
     * The ping as framed for board address 1. actionPerformed frames the ping for the project's
     * current board address instead.
     */
    final String PING_MSG = "<001 RT ? >00471\r\n";
    
    /**
     * Staging area for raw bytes until a batch ends in '\n' or 0, at which point every staged byte
     * is copied into inDataArray; when all 2048 slots fill, moveSerialBufferToInput empties it
     * first so a long frame is not lost.
     */
    byte[] serialBuffer = new byte[2048];
    int serialBuffer_nOfBytes = 0;
    
    enum kernelStates{
        STOPPED, IDLE, WAITING_FOR_REPLY, SENDING_COMMAND
    };
    /**
     * Plain int values used as the case labels of the run loop; being final ints set from
     * literals, they are compile-time constants and therefore legal switch labels.
     */
    final int STOPPED = 0;
    final int IDLE = 1;
    final int WAITING_FOR_REPLY = 2;
    final int SENDING_COMMAND = 3;
    int kernelState = STOPPED;

    /**
     * Everything the loop needs (dialogs, queues, timers) is built before start() so the new
     * thread never sees a null field; the loop then idles in STOPPED until connect() or
     * connectAndStop() is called. A missing resource bundle makes getBundle throw
     * MissingResourceException and the object is never built.
     */
    public SerialKernel(Project p, AfoDBDao db) throws Exception
    {
        this.afoDatabase = db;
        this.proj = p;
        
        // Read application's options
        options.LoadOptions();
        // Set the current locale
        currentLocale = new Locale(options.language, options.country);
        // Load the i18n resources
        messages = ResourceBundle.getBundle("nodes.resources/MessagesBundle",currentLocale);
        
        this.connected = false;
        this.dlgError = new ErrorDialog(null,false);
        
        this.console = new TerminalDialog(null, false, p,this);
        this.console.setKernel(this);
        
        this.inDataArray = new ArrayList<Character>();
        this.inMsgList = new ArrayList<String>();
        this.outMsgList = new CommandQueue();
        
        // Both timers use this object as listener but are not started here; writeOutMessage starts
        // the timeout timer and a received reply starts the delay timer.
        this.timeoutTimer = new Timer(options.messageTimeout_ms, this);
        this.queueDelayTimer = new Timer(options.messageDelay_ms, this);
        
        this.pingTimer = new Timer(PING_INTERVAL_MS, this);
        
        // Launches run() on this object's own thread; it must stay the last step because run()
        // reads the fields set above.
        this.start();
        
    }//end constructor
    
    /**
     * Keeps the previous flag in lastCollectPlantDataFlag before overwriting it. Stopping also
     * empties inMsgList, so frames received but not yet parsed are dropped; restarting only lets
     * getPlantData send polls again on the next idle pass.
     */
    @Override
    public void collectPlantData(boolean run)
    {
        lastCollectPlantDataFlag = collectPlantDataFlag;
        collectPlantDataFlag = run;
        if(run)
            fireEvent(new KernelEvent(this,"Data Retriever Running"));
        else
        {
            inMsgList.clear();
            fireEvent(new KernelEvent(this,"Data Retriever Stopped"));
        }

    }
    
    @Override
    public void addKernelEventListener(IKernelEventListener listener) {
        this.listenerList.add(IKernelEventListener.class, listener);
    }
    @Override
    public void removeKernelEventListener(IKernelEventListener listener) {
        this.listenerList.remove(IKernelEventListener.class, listener);
    }
    /**
     * EventListenerList keeps a flat array of (class, listener) pairs, hence the step of two with
     * the class at even and the listener at odd positions; the pair array is fetched once before
     * any removal.
     */
    public void removeAllKernelEventListener() {
        // Guaranteed to return a non-null array
	Object[] listeners = listenerList.getListenerList();
	// Remove every listener registered for kernel events
	for (int i = 0; i < listeners.length; i+=2) {
	    if (listeners[i] == IKernelEventListener.class) {
	        this.listenerList.remove(IKernelEventListener.class, (IKernelEventListener)listeners[i+1]);
	    }
	}
    }
    
    /**
     * Listeners run synchronously on whichever thread calls this, which may be the kernel thread,
     * the KernelConnecter thread or the Swing thread via collectPlantData, so a slow listener
     * stalls that caller.
     */
    void fireEvent(KernelEvent evt)
    {
        // Guaranteed to return a non-null array
	Object[] listeners = listenerList.getListenerList();
	// Notify the listeners that are interested in this event
	for (int i = 0; i < listeners.length; i+=2) {
	    if (listeners[i] == IKernelEventListener.class) {
	        ((IKernelEventListener)listeners[i+1]).kernelEventOccurred(evt);
	    }
	}
        
    }
    
    /**
     * Port name and speed come from the project's port in use; a speed that is not a number throws
     * NumberFormatException outside the try, which the KernelConnecter catch turns into a
     * "Connection failed" event. setParams asks for 8 data bits, 1 stop bit and no parity.
     */
    private boolean connectSerial()
    {

        String portName = proj.getPortInUse().serPort;
        int portSpeed = Integer.parseInt(proj.getPortInUse().serSpeed);
        this.serialPort = new SerialPort(portName);
        try
        {
            serialPort.openPort();//Open port
            serialPort.setParams(portSpeed, 8, 1, 0);//Set params
            // Only received-character events are requested, so serialEvent is the sole path by
            // which serial input arrives.
            int mask = SerialPort.MASK_RXCHAR;
            serialPort.setEventsMask(mask);
            serialPort.addEventListener(this);
            isKernelSerial = true;
            return true;
        } catch (SerialPortException ex)
        {
            Logger.getLogger(SerialKernel.class.getName()).log(Level.SEVERE, null, ex);
            // The port is closed if the failure came after openPort, so a later attempt can open
            // it again.
            try
            {
                if (serialPort.isOpened())
                    serialPort.closePort();
            } catch (SerialPortException closeEx)
            {
                Logger.getLogger(SerialKernel.class.getName()).log(Level.SEVERE, null, closeEx);
            }
            dlgError.addError(ex.toString());
            dlgError.setVisible(true);
            return false;
        }
        
    }
    /**
     * Any failure, including a non-numeric port string, lands in the catch, is shown in the error
     * dialog and yields false. The Socket constructor blocks the KernelConnecter thread until the
     * connection succeeds or fails.
     */
    private boolean connectEthernet()
    {
        try
        {
            host = proj.getPortInUse().ipAddress;
            port = Integer.parseInt(proj.getPortInUse().ipPort);
            // A port of 0 or a missing host is reported through the localized "errorparam" text
            // instead of being attempted.
            if (host == null || port == 0)
            {
                throw new Exception(messages.getString("errorparam"));
            }
            cs = new Socket(host, port);
            // OK, was able to connect to above "host" and "port".
            console.addMsg(messages.getString("connok"), TerminalDialog.ALLMSG);
            inputStream = new DataInputStream(cs.getInputStream());
            outputStream = new DataOutputStream(cs.getOutputStream());
            console.addMsg(messages.getString("attenfinal"), TerminalDialog.ALLMSG);
            
            // Picks the socket branch in every read, write and close path.
            isKernelSerial = false;
            // set up ping timer
            if(pingTimer != null)
            {
                pingTimer.stop();
                pingTimer = new Timer(PING_INTERVAL_MS, this);
            }
            // The ping is only armed for socket links; a serial link is never pinged by this
            // class.
            pingTimer.start();
            
            return true;
        } catch (Exception exception)
        {
            dlgError.addError(exception.getMessage());
            dlgError.setVisible(true);
            return false;
        }
        
    }
    
    // ---------------------------------------------
    // Connect give the command to connect to the kernel, but the connection took place on the 
    // KernelConnecter thread.
    // ---------------------------------------------
    @Override
    public void connect()
    {
        // Takes effect within about 10 ms, when the run loop next passes through STOPPED; calling
        // it while already connected has no effect because STOPPED is left once connected.
        connect = true;
    }
    /**
     * Turning off collectPlantDataFlag first means that, once connected, the idle state sends only
     * queued commands and polls no blocks until collectPlantData(true).
     */
    public void connectAndStop(boolean silentConnect)
    {
        collectPlantDataFlag = false;
        connect = true;
        connectSilently = silentConnect;
    }
    @Override
    public void disconnect()
    {
        // Ends the while loop in run(); nothing in this class starts the thread again, so after
        // this the object no longer reacts to connect().
        stopRunning = true;
        try
        {
            // When called from the kernel thread itself, as writeOutMessage does on a write error,
            // the thread is still alive and the join simply waits out the full second.
            this.join(1000);//Waits up to 1 second for the thread to stop
        } catch (InterruptedException ex)
        {
            Exceptions.printStackTrace(ex);
        }
        // Disconnect here
        setDisconnectStatus();
    }
    @Override
    public void stopPing()
    {
        if(pingTimer != null)
            pingTimer.stop();
    }
    /**
     * Order matters: polling is stopped and the link closed before connected goes false, and all
     * three timers are stopped so no late tick can raise a timeout, delay or ping flag after the
     * disconnect event is fired.
     */
    private void setDisconnectStatus()
    {
        collectPlantDataFlag = false;
        closeCOM();
        connected = false;
        dlgError.setVisible(false);
        console.setVisible(false);
        if(pingTimer != null)
            pingTimer.stop();
        if(timeoutTimer != null)
            timeoutTimer.stop();
        if(queueDelayTimer != null)
            queueDelayTimer.stop();
        fireEvent(new KernelEvent(this,"Kernel Disconnected"));
    }
    /**
     * Streams exist only for socket links and are closed first; then either the serial port or the
     * socket is closed according to isKernelSerial. Any exception is printed and skips the closing
     * "connko" console message.
     */
    public void closeCOM()
    {
        try
        {
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
            if (isKernelSerial)
            {
                try
                {
                    serialPort.closePort();
                    serialPort = null;
                } catch (SerialPortException ex)
                {
                    Logger.getLogger(SerialKernel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            else
            {
                if (cs != null) {
                    cs.close();
                    cs = null;
                }
            }
            console.addMsg(messages.getString("connko"), TerminalDialog.ALLMSG);
        } catch (Exception ex)
        {
            Exceptions.printStackTrace(ex);
        }
        
    }
    // Thread that makes the connection with the board
    class KernelConnecter extends Thread
    {
        Thread parent;
        public KernelConnecter(Thread parent)
        {
            this.parent = parent;
        }
        
        @Override
        public void run()
        {
            try
            {
                fireEvent(new KernelEvent(this, "Kernel Connecting Progress", 10, "Opening port"));
                // isEthernet is a public field defaulting to true; it must be set before connect()
                // to choose the serial path.
                if(isEthernet)
                {
                    if(!connectEthernet()) // Try to connect with the controller by ethernet
                    {
                        fireEvent(new KernelEvent(this, "Connection failed"));
                        return;
                    }
                }
                else
                {
                    if(!connectSerial())
                    {
                        fireEvent(new KernelEvent(this, "Connection failed"));
                        return;
                    }
                }
                fireEvent(new KernelEvent(this, "Kernel Connecting Progress", 30, "Init nodes"));
                //TODO Check if all nodes are valid!!!!!
                    console.addMsg(messages.getString("apertura"), TerminalDialog.ALLMSG);
                    console.addMsg(messages.getString("fin"), TerminalDialog.ALLMSG);
                    
                fireEvent(new KernelEvent(this, "Kernel Connecting Progress", 70, "FInalizing"));
                // The one-second pause comes before connected is set, so the run loop leaves
                // STOPPED only after it.
                Thread.sleep(1000);
                console.addMsg(messages.getString("finok"), TerminalDialog.ALLMSG);
                // Connection made
                connected = true;
                stopRunning = false;
                // Setting connected here is the hand-off: the next STOPPED pass sees it, fires the
                // connected event and moves to IDLE.
                threadStopped = false;
            }
            catch (Exception ex)
            {
                fireEvent(new KernelEvent(this, "Connection failed"));
                System.out.println(ex.toString());
            }
            // Cleared on every exit path except the early returns after a failed open, where the
            // STOPPED state has already cleared it.
            connect = false;
        }
    }
    
    //Variables declaration
    private boolean isKernelSerial = true;
    /**
     * Only assigned by connectSerial and reset to null by closeCOM, so serial writes and
     * serialEvent assume a connected serial link.
     */
    SerialPort serialPort;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    private boolean connected;
    public AfoDBDao afoDatabase;
    private Project proj;
    private ErrorDialog dlgError;
    private TerminalDialog console;
    private boolean stopRunning = false;
    /**
     * Complete frames, each still including its trailing characters, waiting for parseMessages;
     * pushInMsg caps it at MAX_IN_MSGLIST_SIZE by dropping the oldest.
     */
    private volatile ArrayList<String> inMsgList; //Source of messages to parse
    /**
     * pushMessage returning false is treated by sendCommand as a full queue; actionPerformed
     * ignores that result for pings.
     */
    private CommandQueue outMsgList; //Source of messages to be sent
    private int MAX_IN_MSGLIST_SIZE = 100;//Command queue size
    private volatile boolean threadStopped = true;
    /**
     * Characters received but not yet cut into frames; it is also the lock object shared by
     * serialEvent, moveSerialBufferToInput and the run loop.
     */
    private ArrayList<Character> inDataArray;
    boolean waitingForAnswer = false;
    
    // Ethernet connection stuff
    private String host;
    private int port;
    private Socket cs = null;
    
    /**
     * A frame runs from the '<' start character through the '\n' stop character; parseInDataArray
     * uses the same two characters as literals.
     */
    private static final char START_CHAR = '<';
    private static final char STOP_CHAR = '\n';
    
    public boolean isEthernet = true;
    public static int MAX_DRIVER_ADDRESS = 999;
    
    InfoDialog infoDlg;
    
    protected EventListenerList listenerList = new EventListenerList();
    
    // Get plant data attributes
    private int lastBlockDataRetrieved = 0;
    private ArrayList<Integer> blockAddressList = new ArrayList();
    /**
     * Defaults to true, so a plain connect() starts polling blocks as soon as the link is idle.
     */
    private volatile boolean collectPlantDataFlag = true;
    private volatile boolean lastCollectPlantDataFlag = true;
    
    /**
     * Set to true by a system status reply whose TOKEN6 is non-zero; nothing here sets it back to
     * false.
     */
    private boolean mobBoard = false;
    private String firmwareVersionString = "1.0.0";
    /**
     * Default until a firmware block reply is parsed; the number is major * 100 + minor + patch /
     * 10.
     */
    private Double firmwareVersionDouble = 10.0;
    
    // Tells whether incoming data is waiting to be processed
    boolean isDataInbound()
    {
        boolean incomingData = false;
        if(isKernelSerial)
        {
            incomingData = serialRead;
        }
        else
        {
            try
            {
                incomingData = inputStream.available() > 0;
            } catch (IOException ex)
            {
                incomingData = false;
                Exceptions.printStackTrace(ex);
            }
        }
        return incomingData;
    }
    
    //########################## RUNNING THREAD
    @Override
    public synchronized void run()
    {
        super.run();
        this.threadStopped = false;
        boolean last_conn = connected;
        
        while(!stopRunning())
        {
            try
            {
                // Paces the loop so each state is evaluated at most about every 10 ms.
                sleep(10);
            } catch (InterruptedException e){ e.printStackTrace();};
            switch(kernelState)
            {
                // Becomes IDLE only after KernelConnecter sets connected; otherwise a pending
                // connect request starts a new connection attempt.
                case STOPPED:
                    if(this.isConnected())
                    {
                        //Notify connection establishment
                        fireEvent(new KernelEvent(this, "Serial Kernel Connected", 0, ""));
                        kernelState = IDLE;
                    }
                    else //If kernel is not connected, connect!
                    {
                        if(connect)
                        {
                            // Rebuilt before each connection so the poll list reflects the
                            // project's current nodes.
                            createBlockAddressList();

                            KernelConnecter conn = new KernelConnecter(this);
                            // Check if connecting in silent mode or not
                            if(!connectSilently)
                            {
                                ConnectDialog dlgConnecting = new ConnectDialog(null, false);
                                // connect dlgConnecting to KernelEvents
                                addKernelEventListener(dlgConnecting);

                                dlgConnecting.setVisible(true);
                            }

                            // Start thread that make connection
                            conn.start();

                            // Clearing the request now stops the next pass, about 10 ms later,
                            // from starting a second connecter while the first is still opening
                            // the link.
                            connect = false;
                        }
                    }
                    
                    break;
                // Queued commands take priority over reading, and reading over polling; polling
                // only moves to WAITING_FOR_REPLY when getPlantData really sent a request.
                case IDLE:
                    //Idle state, check if there is a command to send or if there is incoming data
                    //if there are commands to send, then steal the CPU time to send them. Otherwise, 
                    // if there is incoming data, process it!
                    // Otherwise, free running data reading
                    if(outMsgList.size() > 0)// Are there messages to send?
                    {
                        kernelState = SENDING_COMMAND;
                        break;
                    }
                    else // No message to be sent
                    {
                        // Is there incoming data?
                        if(isDataInbound())
                        {
                            kernelState = WAITING_FOR_REPLY;
                            break;
                        }
                        else // No incoming data but correct reply received?
                        {
                            if (getPlantData()) // OK, free running data acquisition
                            {
                                kernelState = WAITING_FOR_REPLY;
                                break;
                            }
                        }
                    }
                    break;
                // Serial bytes have already been staged by serialEvent; socket bytes are read here
                // into serialBuffer from the current fill offset.
                case WAITING_FOR_REPLY:
                    boolean dataRead = false;
                    
                    if (isKernelSerial)
                    {
                        dataRead = serialRead;
                    } else
                    {
                        try
                        {
                            if (inputStream.available() > 0)//Check for incoming data
                            {
                                // A full staging buffer is flushed first so the read has room;
                                // otherwise read would be asked for zero bytes.
                                if (serialBuffer_nOfBytes == serialBuffer.length)
                                {
                                    moveSerialBufferToInput();
                                }
                                //Read different length answers
                                serialBuffer_nOfBytes += inputStream.read(serialBuffer, serialBuffer_nOfBytes,
                                        serialBuffer.length - serialBuffer_nOfBytes);
                                //Store the read bytes into the incoming buffer
                                if (serialBuffer[serialBuffer_nOfBytes - 1] == '\n' || serialBuffer[serialBuffer_nOfBytes - 1] == 0)//this is the end of line character
                                {
                                    for (int i = 0; i < serialBuffer_nOfBytes; i++)
                                    {
                                        inDataArray.add((char) serialBuffer[i]);
                                    }
                                    dataRead = true;
                                    serialBuffer_nOfBytes = 0;
                                }
                            }
                        } catch (IOException ex)
                        {
                            dataRead = false;
                            Exceptions.printStackTrace(ex);
                        }

                    }
                    // Bytes arrived, but the state returns to IDLE only if at least one whole
                    // frame was cut out; a partial frame leaves the state unchanged and the
                    // timeout running.
                    if(dataRead)
                    {
                        serialRead = false;
                        // parse in data
                            synchronized(inDataArray)
                            {
                                parseInDataArray();
                            }
                            
                            // Are there any valid answers?
                            if (inMsgList.size() > 0)
                            {
                                kernelState = IDLE;
                                timeoutTimer.stop();
                                timeoutExpired = false;
                                
                                // Parse messages
                                try {
                                    parseMessages();
                                } catch (Exception ex) {ex.printStackTrace();
                                }
                                // reset the queue delay
                                queueDelayExpired = false;
                                queueDelayTimer.stop();
                                queueDelayTimer = new Timer(options.messageDelay_ms, this);
                                queueDelayTimer.start();
                                
                            }
                        break;
                    }
                    // A timeout discards the staged bytes, sets queueDelayExpired so the next
                    // command can go out at once, reports the error and returns to IDLE; leftovers
                    // in inDataArray are cleared by the next SENDING_COMMAND.
                    if(timeoutExpired) // a timeout timer
                    {
                        timeoutExpired = false;
                        timeoutTimer.stop();
                        queueDelayExpired = true;
                        queueDelayTimer.stop();
                        serialBuffer_nOfBytes = 0;
                        waitingForAnswer = false;
                        String err = "-------- TIMEOUT On Message -----------";
                        System.out.println(err);
                        dlgError.addError(err);
                        fireEvent(new KernelEvent(this,"Timeout on command"));
                        kernelState = IDLE;
                    }
                    break;
                case SENDING_COMMAND:
                    // check if queue delay timer has been expired
                    if(queueDelayExpired)
                    {
                        queueDelayTimer.stop();// stop the timer
                        String command = outMsgList.popMessage();
                        serialBuffer_nOfBytes = 0;
                        // Every receive buffer is emptied before writing so stale bytes or frames
                        // are not taken as the reply to this command.
                        inMsgList.clear();
                        synchronized(inDataArray)
                        {
                            inDataArray.clear();
                        }
                        writeOutMessage(command);
                        kernelState = WAITING_FOR_REPLY;
                    }
                    break;
                
            }
        }
        this.threadStopped = true;
        System.out.println("Thread Uscito!!");
        
    }
    
    /**
     * Drains inMsgList one frame at a time, parsing each with TestCmd. ERROR, OK and other types
     * first produce a generic event, then the type picks the handler: RT fills the console clock,
     * BLK fills system info and firmware data, PT and WB go to the console, and BL goes to timers,
     * the system node or block nodes.
     */
    private void parseMessages()
    {
        while(!inMsgList.isEmpty())
            {
                String msg = popInMsg();
                // Instantiate message
                TestCmd cmd = new TestCmd("");
                cmd.parseCmd(msg);
                if(cmd.getValue("MESSAGE_TYPE").equals("ERROR"))
                {
                    String error = "";
                    // Tokens are joined from TOKEN2 through the last token inclusive; with four
                    // tokens the text is TOKEN2, TOKEN3 and TOKEN4 separated by spaces.
                    for(int i = 2; i <= cmd.getNofTokens(); i++)
                            error += cmd.getValue("TOKEN"+ i) + " ";
                    dlgError.addError(error);
                    fireEvent(new KernelEvent(this,"Command Not Executed"));
                }
                else // Command correctly executed
                {
                    if(cmd.getValue("MESSAGE_TYPE").equals("OK"))
                        fireEvent(new KernelEvent(this,"Command Executed"));
                    else // TODO perhaps to control more types of messages here?
                        fireEvent(new KernelEvent(this,"Valid Reply Received"));
                }
                if(cmd.getValue("MESSAGE_TYPE").equals("RT"))
                {
                    console.txtTime.setText(cmd.getValue("TOKEN2"));
                    console.txtDate.setText(cmd.getValue("TOKEN3"));
                }
                else if(cmd.getValue("MESSAGE_TYPE").equals("BLK"))
                {
                    if(cmd.getValue("TOKEN2").equals("fw"))// Is it a firmware type block?
                    {
                        console.txtSysinfo.append("Examplecorp Freely Programmable Firmware\r\n");
                        console.txtSysinfo.append("Version: " + cmd.getValue("TOKEN3") + "\r\n");
                        fireEvent(new KernelEvent(this,"Firware Version", 0, cmd.getValue("TOKEN3")));
                        firmwareVersionString = cmd.getValue("TOKEN3");
                        // construct version number
                        String[] toks = firmwareVersionString.split("\\.");
                        try
                        {
                            firmwareVersionDouble =  Double.parseDouble(toks[0]) * 100 
                                + Double.parseDouble(toks[1]) + (Double.parseDouble(toks[2]) / 10);
                        } catch (Exception ex)
                        {
                            Logger.getLogger(SerialKernel.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        //TODO Update firmware's list here !!!!!

                        // Get number of blocks
                        int nOfBlocks = 0;
                        // A missing or non-numeric TOKEN4 leaves the count at 0 and raises the "No
                        // Blocks defined" error just like a real zero.
                        try
                        {
                            nOfBlocks = Integer.parseInt(cmd.getValue("TOKEN4"));
                        } catch (Exception ex)
                        {
                        }
                        if(nOfBlocks == 0)
                        {
                            dlgError.addError("No Blocks defined!!");
                            dlgError.setVisible(true);
                        }
                    }
                    else // other than firmware
                    {
                        // Print
                        String info = "";
                        for(int i = 2; i <= cmd.getNofTokens(); i++)
                                info += cmd.getValue("TOKEN"+ i) + " ";
                        info += "\r\n";
                        console.txtSysinfo.append(info);
                    }
                }
                else if(cmd.getValue("MESSAGE_TYPE").equals("PT"))
                {
                    console.execCommand(cmd);
                }
                else if(cmd.getValue("MESSAGE_TYPE").equals("WB"))
                {
                    console.execCommand(cmd);
                }
                else if(cmd.getValue("MESSAGE_TYPE").equals("BL"))
                {
                    // Timer block replies are handed to every timer in the project; each timer
                    // decides for itself whether the reply concerns it.
                    if(cmd.getValue("TOKEN2").equals("tmr"))// timer block message?
                    {
                        List<ITimer> tmrList =  proj.getTimerList();
                        for (ITimer tmr : tmrList)
                        {
                            tmr.execCommand(cmd);
                        }
                    }
                    else
                    {
                        // Check address
                        int address = -1;
                        try
                        {
                            address = Integer.parseInt(cmd.getValue("ADDRESS"));
                        }
                        catch (NumberFormatException nEx)
                        {
                            nEx.printStackTrace();
                            // A non-numeric ADDRESS skips only this frame; the loop goes on with
                            // the next one.
                            continue;// Jump to next message
                        }
                        // Address 0 is the system node: TOKEN3 carries run (1) or stop (0), TOKEN4
                        // the block count, TOKEN5 the program hash and TOKEN6 the board flag.
                        if(address == 0)// System node?
                        {
                            //TODO Verifica che il numero di simulazioni non sia diverso!!
                            //start/stop operation
                            if(cmd.getValue("TOKEN3").equals("0"))
                            {
                                fireEvent(new KernelEvent(this,"Program Stopped"));
                                collectPlantData(false);
                                console.btnStopDataAcquiring.setText("Run");
                            }
                            else if(cmd.getValue("TOKEN3").equals("1"))
                            {
                                fireEvent(new KernelEvent(this,"Program Running"));
                                collectPlantData(true);
                                console.btnStopDataAcquiring.setText("Stop");
                            }

                            // # blocks of system
                            int nOfBlocks = 0;
                            try
                            {
                                nOfBlocks = Integer.parseInt(cmd.getValue("TOKEN4"));
                                console.txtSysinfo.append("System Blocks:" + nOfBlocks + "\r\n");
                            } catch (NumberFormatException ex)
                            {
                                ex.printStackTrace();
                            }
                            // Program hash
                            boolean programOK = false;
                            int recvProgramHash = 0;
                            try
                            {
                                // A hash that fails to parse ends the whole method, so frames
                                // still in inMsgList are left for a later pass.
                                recvProgramHash = Integer.parseInt(cmd.getValue("TOKEN5"));
                                console.txtSysinfo.append("Hash:" + recvProgramHash + "\r\n");
                                if(proj.getHash() == recvProgramHash)
                                    programOK = true;
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                                return;
                            }
                            // Are program and controller matching?
                            if (!programOK)
                            {
                                // different programs
                                if (JOptionPane.showConfirmDialog(null, messages.getString("programmadiverso") +
                                    messages.getString("hashin") + proj.getHash() + messages.getString("hashric") +
                                    recvProgramHash + messages.getString("cont"), messages.getString("avv"), 
                                        JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                                {
                                    fireEvent(new KernelEvent(this,"Kernel force disconnect"));
                                }
                                else //Continue
                                {
                                    //Stop data acquisition
                                    collectPlantData(false);
                                    JOptionPane.showMessageDialog(null,
                                        messages.getString("datastop"), messages.getString("avv"), JOptionPane.WARNING_MESSAGE);
                                    fireEvent(new KernelEvent(this,"Command Executed"));
                                }
                            }
                            // Mob board?
                            try
                            {
                                if(Integer.parseInt(cmd.getValue("TOKEN6")) != 0)
                                {
                                    mobBoard = true;
                                }
                            } catch (Exception ex)
                            {
                            }
                        }
                        else // other board nodes than system one
                        {
                            // The first main-system node whose execCommand returns true claims the
                            // reply; a node that throws is printed and the search moves on.
                            // Subsystem nodes are only tried when no main-system node accepted it.
                            boolean messageParsed = false;
                            AFOSystemManager mainManager = proj.getMainSystem();
                            for(int i = 0; i <mainManager.getNodeList().size(); i++)
                                {
                                GenericNode node = (GenericNode) mainManager.getNodeList().get(i);
                                try
                                {
                                    if(node.execCommand(cmd))
                                    {
                                        messageParsed = true;
                                        break;
                                    }
                                } catch (Exception ex)
                                {
                                    Exceptions.printStackTrace(ex);
                                    //TODO impostare anche un meccanismo di errori
                                }
                            }
                            // if here, try to send it to other systems
                            if(!messageParsed)
                            {
                                for(AFOSystemManager sm : proj.getSubSystemList())
                                {
                                    for(AFONode node : sm.getNodeList())
                                    {
                                        try
                                        {
                                            if(((GenericNode)node).execCommand(cmd))
                                            {
                                                messageParsed = true;
                                                break;
                                            }
                                        } catch (Exception ex)
                                        {
                                            Exceptions.printStackTrace(ex);
                                            //TODO anche qui impostare gestione degli errori
                                        }
                                    }
                                    if(messageParsed)
                                       break;
                                }
                            }
                        
                        }
                    }

                }
          
                
            }
    }
    
    /**
     * First in, first out; an empty list gives "" rather than null.
     */
    @Override
    public synchronized String popInMsg()
    {
        if(inMsgList.size() <= 0)
        {
            return "";
        }
        String retVal = inMsgList.get(0);
        inMsgList.remove(0);
        return retVal;
    }
    
    /**
     * At the cap of 100 the oldest frame is dropped to make room, so the 101st push discards the
     * first frame still waiting.
     */
    @Override
    public synchronized void pushInMsg(String msg)
    {
        if(inMsgList.size() == MAX_IN_MSGLIST_SIZE)
        {
            inMsgList.remove(0);
        }
        inMsgList.add(msg);
    }

    //######### Database access #########
    private void addErrorToDB(Cmd com)
    {
    }
    
    
    
    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public ErrorDialog getDlgError()
    {
        return this.dlgError;
    }

    @Override
    public TerminalDialog getTerminalDialog()
    {
        return this.console;
    }

    private boolean stopRunning()
    {
        return this.stopRunning;
    }
    
    
    //################### UTILITIES ####################
    
    private void parseInDataArray()
    {
        boolean parsingFinished = false;
        while(!parsingFinished)
        {
            // Search for start character
            int startIdx = 0, endIdx = 0;
            while (startIdx < inDataArray.size() && !inDataArray.get(startIdx).equals('<'))
                startIdx++;
            // if none found, then discard data
            if(startIdx == inDataArray.size())
            {
                inDataArray.clear();
                parsingFinished = true;
                continue;
            }
            // Now search for end character
            endIdx = startIdx;
            while (endIdx < inDataArray.size() && !inDataArray.get(endIdx).equals('\n'))
                endIdx++;
            // if no end of message is found, then exit and leave the data in the buffer
            if (endIdx == inDataArray.size())
            {
                parsingFinished = true;
                continue;
            }
            // Here, start and stop chars found, copy in local buffer
            parsingFinished = false;
            StringBuilder sb = new StringBuilder();
            for (int i = startIdx; i <= endIdx; i++)
                sb.append(inDataArray.get(i));
            // remove data from buffer
            removeDataFromInput(endIdx);
            // push message in queue
            pushInMsg(sb.toString());
            // Here display messages on the console
            String msg = sb.toString();
            //Remove \r\n chars
            msg = msg.substring(0, msg.length() - 2);
            console.addMsg(msg, TerminalDialog.INMSG);
            fireEvent(new KernelEvent(this, "New Message Received", 0, msg));
        }//end while
    }
    
    /**
     * Removes index + 1 characters from the front; each remove(0) shifts the rest of the ArrayList
     * down.
     */
    private void removeDataFromInput(int index) {
        for(int i = 0; i <= index; i++)
            inDataArray.remove(0);
    }
    public boolean isKernelSerial()
    {
        return this.isKernelSerial;
    }
    /**
     * Writes directly, bypassing the command queue, state machine and timeout, so no reply is
     * awaited. The serial path writes the whole array; only the socket path uses len.
     */
    public void writeOutBinaryMessge(byte[] array, int len)
    {
        try
        {
            if(isKernelSerial)
            {
                serialPort.writeBytes(array);
            }
            else
            {
                this.outputStream.write(array, 0, len);
                this.outputStream.flush();
            }
        } catch (IOException ex)
        {
            Exceptions.printStackTrace(ex);
        } catch (SerialPortException ex)
        {
            Exceptions.printStackTrace(ex);
        }
        
    }
    /**
     * Sends one framed message, echoes it to the console without its last two characters, and
     * restarts the timeout: saveTimeout_ms when the text contains "save", messageTimeout_ms
     * otherwise. On a write error it shows a dialog, disconnects and returns false.
     */
    private boolean writeOutMessage(String msg)
    {
        try
        {
            if(isKernelSerial)
            {
                serialPort.writeString(msg);
            }
            else
            {
                // writeBytes sends only the low byte of each char, which suits the ASCII frames
                // built by encapsulateMessage.
                this.outputStream.writeBytes(msg);
                this.outputStream.flush();
            }
            console.addMsg(msg.substring(0, msg.length() - 2),TerminalDialog.OUTMSG);
            waitingForAnswer = true;

            //Start timeout timer
            if(msg.contains("save"))//if is a save command
            {
                timeoutExpired = false;
                timeoutTimer.stop();
                timeoutTimer = new Timer(options.saveTimeout_ms, this);
                timeoutTimer.start();
                return true;
            }
            timeoutExpired = false;
            timeoutTimer.stop();
            timeoutTimer = new Timer(options.messageTimeout_ms, this);
            timeoutTimer.start();
            return true;
            
        } catch (IOException e)
        {
            JOptionPane.showMessageDialog(null, messages.getString("erroreinvio") + e.toString(),
                messages.getString("err3"), JOptionPane.ERROR_MESSAGE);
            System.out.println(msg);
            e.printStackTrace();
            disconnect();
            //TODO decidere come comportarsi e bloccare gli altri eventi
        } catch (SerialPortException e)
        {
            JOptionPane.showMessageDialog(null, messages.getString("erroreinvio") + e.toString(),
                    messages.getString("err3"), JOptionPane.ERROR_MESSAGE);
            System.out.println(msg);
            e.printStackTrace();
            disconnect();
        }
        return false;
    }
    
    // Program's runtime state methods
    private boolean getPlantData()
    {
        // get plant data if required and nothing to send
        if(collectPlantDataFlag && outMsgList.size() <= 0 && queueDelayExpired && !blockAddressList.isEmpty())
        {
            if(lastBlockDataRetrieved >= blockAddressList.size())
                lastBlockDataRetrieved = 0;
            
            String command = "<BL get " + blockAddressList.get(lastBlockDataRetrieved).toString() + " >";
            lastBlockDataRetrieved++;
            
            command = encapsulateMessage(command);
            // Written directly rather than queued, so polls never compete with user commands in
            // outMsgList.
            writeOutMessage(command);
            return true;
        }
        return false;
    }
    
    // Creates a string with message encapsulated inside start/stop chars,
    // with board address and checksum
    private String encapsulateMessage(String command)
    {
        short crc = 0x0001;
        command = command.substring(0, 1) + (String.format("%1$03d", Integer.valueOf(proj.getBoardAddress()))) + " " + command.substring(1);
        crc = CalcCrc(crc, command.substring(1).toCharArray(), command.substring(1).length() - 1);
        // Text after the first '>' is cut off, and a command with no '>' gets " >" appended; both
        // happen after the checksum was taken.
        int index = command.indexOf('>');

        if (index == -1)
            command += " >";
        else
            command = command.substring(0, index + 1);

        // The checksum is printed zero-padded to five digits, then "\r\n" ends the frame so the
        // board and parseInDataArray can find its end.
        command += String.format("%1$05d", crc);
        command += "\r\n";
        return command;
    }
    
    /**
     * Frames the command with the current board address and queues it; the run loop sends it when
     * IDLE and the delay allows. A refused push shows a modal dialog on the calling thread and
     * returns false.
     */
    @Override
    public boolean sendCommand(String command)
    {
        short crc = 0x0001;
        String newCommand = encapsulateMessage(command);
        // Queue full: warn the user
        if(!outMsgList.pushMessage(newCommand))
        {
            Object[] myOptions = {messages.getString("yes")};
            JOptionPane.showOptionDialog(null, messages.getString("sendcommand"), messages.getString("er"),
                JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, myOptions, myOptions[0]);
            return false;
        }
        return true;
    }
    
    /**
     * Returns the command unframed, ready to pass to sendCommand, which adds the board address,
     * checksum and terminator; address 0 is the system node that parseMessages reads the hash
     * from.
     */
    public String getHashCommand()
    {
        String newHash = "<BL set 0 " + proj.getHash() + " >";
        return newHash;
    }
    
    /**
     * Subsystem nodes contribute their first address, then main-system nodes do the same, which
     * sets the polling order. Monitor nodes instead contribute their first address plus 0 through
     * their output count inclusive, so first address 40 with 2 outputs adds 40, 41 and 42.
     */
    private void createBlockAddressList()
    {
        this.blockAddressList = new ArrayList();
        for(AFOSystemManager sm : proj.getSubSystemList())
        {
            for(AFONode node : sm.getNodeList())
            {
                if(((GenericNode)node).getAddressList().size() > 0)
                {
                    Integer integ = (Integer) ((GenericNode)node).getAddressList().get(0);
                    blockAddressList.add(integ);
                }
            }
        }//TODO verificare qua cosa succede avendo più di una address per nodo!!!
        for(AFONode node : proj.getMainSystem().getNodeList())
        {
            if ((node instanceof MonitorNode_2) || (node instanceof MonitorNode_4))
            {
                int nOfOut = node.getNofOutputPins();
                for (int i = 0; i <= nOfOut; i++)
                {
                    int addr = (Integer) ((GenericNode) node).getAddressList().get(0) + i;
                    blockAddressList.add(addr);
                }
            }
            else
            {
                if (((GenericNode) node).getAddressList().size() > 0)
                {
                    Integer integ = (Integer) ((GenericNode) node).getAddressList().get(0);
                    blockAddressList.add(integ);
                }
            }
        }
        
        this.lastBlockDataRetrieved = 0;
    }

    @Override
    public boolean getCollectStatus() {
        return this.collectPlantDataFlag;
    }

    public boolean isMobBoard() {
        return mobBoard;
    }

    public String getFirmwareVersionString() {
        return firmwareVersionString;
    }

    public Double getFirmwareVersionDouble() {
        return firmwareVersionDouble;
    }
    
    
    /**
     * Counts down in 100 ms sleeps after starting itself from the constructor; stop or an already
     * expired flag is checked before each sleep. For 250 ms it sleeps at 250, 150 and 50, reaches
     * -50 and sets timeOutExpired after about 300 ms.
     */
    class MessageTimeout extends Thread
    {
        private int msWait = 100;
        public int timeoutMs = 0;
        public boolean stop = false;
        public boolean timeOutExpired = false;
        public MessageTimeout(int timeoutMillis)
        {
            this.timeoutMs = timeoutMillis;
            this.start();
        }
        @Override
        public void run()
        {
            try
            {
                do
                {
                    if(stop || timeOutExpired)
                        return;
                    Thread.sleep(msWait);
                    timeoutMs -= msWait;
                } while (timeoutMs >= 0);
                timeOutExpired = true;
            } catch (InterruptedException ex)
            {
                Exceptions.printStackTrace(ex);
            }
        }
    }
    /**
     * Runs on the event dispatch thread and tells the timers apart by comparing the event source
     * with the current field. Swing timers repeat until stopped, so the timeout and delay flags
     * can be raised again on later ticks.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource().equals(timeoutTimer))
            timeoutExpired = true;
        else if(e.getSource().equals(queueDelayTimer))
            queueDelayExpired = true;
        else if(e.getSource().equals(pingTimer)) // Sends ping to controller
        {
            // The ping goes through the queue, so it waits behind user commands and gets the
            // normal reply and timeout handling.
            outMsgList.pushMessage(encapsulateMessage("<RT ? >"));
            // restart timer
            pingTimer.stop();
            pingTimer = new Timer(PING_INTERVAL_MS, this);
            pingTimer.start();
        }
    }
    /**
     * Raised by serialEvent when a finished batch has reached inDataArray and cleared by
     * WAITING_FOR_REPLY; volatile because the two run on different threads.
     */
    private volatile boolean serialRead = false;
    /**
     * Called by jssc on its own thread with the number of bytes waiting. Bytes are staged in
     * serialBuffer, and the whole staged run moves into inDataArray only when the batch's last
     * byte is '\n' or 0, so a frame split across events is joined before it is parsed.
     */
    @Override
    public void serialEvent(SerialPortEvent spe)
    {
        StringBuilder message = new StringBuilder();
        if(spe.isRXCHAR() && spe.getEventValue() > 0)
        {
            try
            {
                byte[] buffer = serialPort.readBytes(spe.getEventValue());
                for(byte bt: buffer)
                {
                    if (serialBuffer_nOfBytes == serialBuffer.length)
                    {
                        moveSerialBufferToInput();
                    }
                    serialBuffer[serialBuffer_nOfBytes] = bt;
                    serialBuffer_nOfBytes++;
                }
                //Store the read bytes into the incoming buffer
                if (serialBuffer[serialBuffer_nOfBytes - 1] == '\n' || serialBuffer[serialBuffer_nOfBytes - 1] == 0)//this is the end of line character
                {
                    synchronized(inDataArray)
                    {
                        for (int i = 0; i < serialBuffer_nOfBytes; i++)
                        {
                            inDataArray.add((char) serialBuffer[i]);
                        }
                        serialRead = true;
                    }
                    serialBuffer_nOfBytes = 0;
                }
            } catch (SerialPortException ex)
            {
                Logger.getLogger(SerialKernel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    // Moves the bytes collected so far into the incoming data array
    private void moveSerialBufferToInput()
    {
        synchronized(inDataArray)
        {
            for (int i = 0; i < serialBuffer_nOfBytes; i++)
            {
                inDataArray.add((char) serialBuffer[i]);
            }
        }
        serialBuffer_nOfBytes = 0;
    }
    
    // Calculates the crc of a string buffer
    public static short CalcCrc(short crc, char[] msg, int msgLen)
    {
        for(int i = 0; i < msgLen; i++)
        {
            crc += msg[i];
        }
    	return crc;
    }

}
