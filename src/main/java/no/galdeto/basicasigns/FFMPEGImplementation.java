/*
 * Runs the device's ffmpeg program to cut, crop, scale and re-encode a clip.
 * setVideoCommandCreateClip builds the argument list. setListener stores the callback.
 * startProcessing needs both to be set first; it starts the process and hands its output to a
 * background thread. That thread reports each output line, then passes the last line to the
 * success or failure callback. mProcess is shared between the caller and that thread under the
 * instance lock, so only one run is active at a time.
 */
package no.galdeto.basicasigns;

import android.graphics.Rect;
import android.util.Log;

import galdeto.asign.client.video.FFMPEGInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's FFMPEG implementer: it hands the work to the machine's ffmpeg program. The clip
 * command is built from setVideoCommandCreateClip's arguments, and ffmpeg's output lines are
 * passed to the listener (progress lines start with "frame=").
 */
public class FFMPEGImplementation extends FFMPEGInterface
{
    private static final String TAG = "FFMPEG";
    private static final String PROGRAM = "ffmpeg";

    private Listener mListener;
    private List<String> mCommand;
    /**
     * Non-null only during a run; it is set by startProcessing and cleared by the reader thread,
     * each time under this object's lock.
     */
    private Process mProcess;

    /**
     * Option order matters: -ss before -i seeks in the input, and -t after it caps the output
     * length. Start 2000 and end 5000 give "-ss 2.000 -i in -t 3.000", while start 0 adds only "-t
     * 5.000".
     */
    @Override
    public void setVideoCommandCreateClip(String videoFilePath, String outFilePath, long startMs, long endMs, int frameRate, int kbitRate,
                                          Rect cropRegion, int viewPixelWidth, int viewPixelHeight) throws Exception
    {
        // Values a request leaves out arrive as 0 or less (-2), and keep the source's own
        List<String> command = new ArrayList<>();
        command.add(PROGRAM);
        command.add("-y");
        command.add("-nostdin");
        command.add("-hide_banner");
        if (startMs > 0)
        {
            command.add("-ss");
            command.add(seconds(startMs));
        }
        command.add("-i");
        command.add(videoFilePath);
        if (endMs > 0)
        {
            command.add("-t");
            command.add(seconds(endMs - Math.max(startMs, 0)));
        }

        String filters = "";
        if (cropRegion != null)
        {
            filters = "crop=" + cropRegion.width() + ":" + cropRegion.height() + ":" + cropRegion.left + ":" + cropRegion.top;
        }
        if (viewPixelWidth > 0 || viewPixelHeight > 0)
        {
            // The scale is joined to the crop with a comma so both run as one filter chain. A -2
            // lets ffmpeg derive the missing side from the aspect ratio, so width 640 and height 0
            // give "scale=640:-2".
            filters += (filters.isEmpty() ? "" : ",") + "scale=" + (viewPixelWidth > 0 ? viewPixelWidth : -2) + ":" + (viewPixelHeight > 0 ? viewPixelHeight : -2);
        }
        if (!filters.isEmpty())
        {
            command.add("-vf");
            command.add(filters);
        }
        if (frameRate > 0)
        {
            command.add("-r");
            command.add(String.valueOf(frameRate));
        }
        if (kbitRate > 0)
        {
            command.add("-b:v");
            command.add(kbitRate + "k");
        }
        command.add(outFilePath);
        mCommand = command;
    }

    /**
     * Turns milliseconds into seconds with three decimals for ffmpeg's time options; for example,
     * 61500 becomes "61.500" and 5 becomes "0.005".
     */
    private static String seconds(long millis)
    {
        return String.format(Locale.US, "%d.%03d", millis / 1000, millis % 1000);
    }

    @Override
    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    @Override
    public synchronized void startProcessing() throws Exception
    {
        // The listener is read once, so a later setListener does not redirect a run already under
        // way. A call made while mProcess is set only reports that ffmpeg is running.
        final Listener listener = mListener;
        if (mProcess != null)
        {
            listener.onFFMPEGAlreadyRunning();
            return;
        }
        Log.i(TAG, "Running " + mCommand);
        try
        {
            // ffmpeg writes its progress to standard error; merging that into standard output lets
            // one thread drain a single stream.
            mProcess = new ProcessBuilder(mCommand).redirectErrorStream(true).start();
        }
        catch (IOException e)
        {
            listener.onFFMPEGLoadFailed();
            return;
        }
        listener.onFFMPEGLoadSuccess();

        final Process process = mProcess;
        new Thread(() -> {
            // ffmpeg ends its progress lines with '\r' and the others with '\n'
            StringBuilder line = new StringBuilder();
            String lastLine = "";
            try (InputStream in = process.getInputStream())
            {
                int c;
                // Blank segments, such as the one between "\r" and "\n", are skipped, so no empty
                // progress line is ever reported.
                while ((c = in.read()) != -1)
                {
                    if (c != '\r' && c != '\n')
                    {
                        line.append((char) c);
                    }
                    else if (line.length() > 0)
                    {
                        lastLine = line.toString();
                        line.setLength(0);
                        listener.onFFMPEGProcessProgress(lastLine);
                    }
                }
                if (line.length() > 0)
                {
                    lastLine = line.toString();
                }
                // The wait starts only after the output has ended. The field is cleared before the
                // listener hears the result, so its callback can start another run.
                int exitCode = process.waitFor();
                synchronized (FFMPEGImplementation.this)
                {
                    mProcess = null;
                }
                if (exitCode == 0)
                {
                    listener.onFFMPEGProcessSuccess(lastLine);
                }
                else
                {
                    listener.onFFMPEGProcessFailed("ffmpeg exit code " + exitCode + ": " + lastLine);
                }
            }
            catch (IOException | InterruptedException e)
            {
                synchronized (FFMPEGImplementation.this)
                {
                    mProcess = null;
                }
                listener.onFFMPEGProcessFailed(e.toString());
            }
        }, "ffmpeg").start();
    }
}
