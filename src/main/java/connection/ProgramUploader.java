package connection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a command file (config.txt, Clock&lt;n&gt;.txt or any file of "&lt;...&gt;" lines) to the board,
 * one line per reply. Polling is paused first. A "Command Not Executed" or "Timeout on command"
 * stops the upload, as does a disconnection, except on the final RESET, which the board may not
 * answer. Its listeners get
 * "Upload Progress" (percent in the value) and at the end "Upload Terminated", or "Upload Failed"
 * with the reason in the message.
 */
public class ProgramUploader extends CommandSender
{
    private final String filePath;

    public ProgramUploader(String filePath, IKernel k)
    {
        super(k);
        this.filePath = filePath;
    }

    @Override
    public void run()
    {
        List<String> lines = new ArrayList<String>();
        try
        {
            for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.ISO_8859_1))
            {
                String cmd = line.trim();
                if (cmd.startsWith("<"))
                    lines.add(cmd);
            }
        } catch (IOException ex)
        {
            fireEvent(new KernelEvent(this, "Upload Failed", 0, ex.toString()));
            return;
        }

        kernel.collectPlantData(false);
        sendAll(lines, "Upload", cmd -> cmd.replace(" ", "").equalsIgnoreCase("<RESET>"));
    }
}
