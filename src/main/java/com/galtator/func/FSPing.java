/*
 * Runs a single ping on a background thread and reports the outcome to a Unity game object as a
 * "ping|ok|..." or "ping|failed|..." string. _InitSDK must set the target object and method first.
 * Each _PingAddress call starts its own thread, and the result is sent from that thread.
 */
package com.galtator.func;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FSPing {
	private static String Tag = "FSPing";
	private static String unityGameOjectName;
	private static String unityFuncName;
    private static long startTime;
    private static long deltaTime;

	
    public static void SendBackToUnity(String result)
    {
        Log.d(Tag, "SendBackToUnity");
        UnityPlayer.UnitySendMessage(unityGameOjectName, unityFuncName, result);
    }
    
    public static void _InitSDK(String inUnityGameOjectName, String inUnityFuncName)
    {
        Log.d(Tag, "_InitSDK");

        unityGameOjectName = inUnityGameOjectName;
        unityFuncName = inUnityFuncName;
    }
    
    public static void _PingAddress(final String ipStr)
    {
    	new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	Log.d(Tag, "_PingAddress");
		    	
		        // This default is what gets sent when exec or reading throws IOException, because
		        // that catch leaves result unchanged.
		        String result = "ping|failed|IOException";
		        Process p = null;
		        
		        try{
		        	// A blank address falls back to a fixed default host. An address starting with
		        	// "-" is refused so that ping cannot read it as an option.
		        	String ip = ipStr.trim();
		        	if (ip.isEmpty()) {
		            	ip = "www.baidu.com";
					}
					if (ip.startsWith("-")) {
						SendBackToUnity("ping|failed|cannot reach the IP address");
						return;
					}
					// The arguments are passed as an array, so the address stays a single
					// argument; -c 1 sends one probe and -w 100 sets ping's deadline.
					p = Runtime.getRuntime().exec(new String[] {"ping", "-c", "1", "-w", "100", ip});

		            InputStream input = p.getInputStream();
		            BufferedReader in = new BufferedReader(new InputStreamReader(input));
		            StringBuffer stringBuffer = new StringBuffer();
		            String content = "";
		            // read until the reply line with the round-trip time, or end of output
		            while ((content = in.readLine()) != null)
                    {
                        stringBuffer.append(content);
		                Log.i(Tag, "content:" + content);
		                if (content.contains("time="))
                        {
                            break ;
                        }
                    }
		            // Exit status 0 counts as reachable, and the reported text is the line that
		            // ended the read loop, which is the time= line when one was found.
		            int status = p.waitFor();
		            if (status == 0)
                    {
		                result = "ping|ok|" + content;
			        }
                    else
                    {
		                result = "ping|failed|cannot reach the IP address";
			        }
		        }
		        catch (IOException e){
                    
		        }
                catch (InterruptedException e)
                {
			        result = "ping|failed|InterruptedException";
                }
		        finally
		        {
		            // destroy also closes the process's streams
		            if (p != null) {
		                p.destroy();
		            }
		        }
		        SendBackToUnity(result);
		    }
		}).start();
    }
}
