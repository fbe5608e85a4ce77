package connection;

import java.util.ArrayList;
import java.util.List;

import nodes.AFOSystemManager;
import nodes.Project;
import nodes.devices.GenericNode;

import sceneManager.AFONode;

/**
 * Reads the program's values back from the board: asks "&lt;BL get a &gt;" for every address of every
 * block of the main system and the subsystems, one per reply. The kernel hands each reply to the
 * block it belongs to (execCommand). Polling is paused meanwhile and then set back. Its listeners
 * get "Download Progress" (percent in the value) and at the end "Download Terminated", or
 * "Download Failed" with the command in the message.
 */
public class ProgramDownloader extends CommandSender
{
    private final Project proj;

    public ProgramDownloader(Project p, IKernel k)
    {
        super(k);
        this.proj = p;
    }

    @Override
    public void run()
    {
        List<String> commands = new ArrayList<String>();
        List<AFONode> nodes = new ArrayList<AFONode>(proj.getMainSystem().getNodeList());
        for (AFOSystemManager sm : proj.getSubSystemList())
            nodes.addAll(sm.getNodeList());
        for (AFONode node : nodes)
        {
            for (Object address : ((GenericNode) node).getAddressList())
                commands.add("<BL get " + address + " >");
        }

        boolean collect = kernel.getCollectStatus();
        kernel.collectPlantData(false);
        try
        {
            sendAll(commands, "Download", cmd -> false);
        } finally
        {
            kernel.collectPlantData(collect);
        }
    }
}
