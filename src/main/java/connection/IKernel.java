/*
 * Declares the board link used by the shown jobs and dialogs. ProgramDownloader saves
 * getCollectStatus, pauses polling with collectPlantData(false) and restores the saved status when
 * it ends. Listeners added here receive the KernelEvents that ConnectDialog and PnlUpload react
 * to.
 */
package connection;

import connection.gui.ErrorDialog;
import connection.gui.TerminalDialog;

import java.io.IOException;

/**
 * The link to the controller board as the project, its blocks and dialogs use it.
 */
public interface IKernel
{
    public void connect();

    public void disconnect() throws IOException;

    public boolean isConnected();

    public void collectPlantData(boolean run);

    public boolean getCollectStatus();

    public void addKernelEventListener(IKernelEventListener listener);

    public void removeKernelEventListener(IKernelEventListener listener);

    public boolean sendCommand(String command);

    public void stopPing();

    public TerminalDialog getTerminalDialog();

    public ErrorDialog getDlgError();

    public String popInMsg();

    public void pushInMsg(String msg);

    public Double getFirmwareVersionDouble();
}
