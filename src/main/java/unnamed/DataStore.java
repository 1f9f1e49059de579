package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The client of the operator's licence server, and the keeper of the game's options. A request
 * is an HTTP GET of the game URL with the action as a parameter; the first line of the answer is
 * the code (200 yes, 5 no licence, 600 rent first) and the rest is the server's message. No
 * answer gives the code -1.
 */
public final class DataStore
{
	/**
	 * @return the code of the server for this phone's licence
	 */
	public final int connect()
	{
		return request(GameMIDletZUMA.gameUrl, "connect");
	}

	public final int check(String url)
	{
		return request(url, "check");
	}

	public final int rent(String url)
	{
		return request(url, "rent");
	}

	private final int request(String url, String action)
	{
		message = null;
		int code = -1;
		try
		{
			connection = (HttpConnection) Connector.open(url + (url.indexOf('?') < 0 ? '?' : '&') + "action=" + action);
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read())
			{
				bytes.write(b);
			}
			in.close();
			String answer = new String(bytes.toByteArray(), "UTF-8");
			int end = answer.indexOf('\n');
			code = Integer.parseInt((end < 0 ? answer : answer.substring(0, end)).trim());
			if (end >= 0 && answer.substring(end + 1).trim().length() > 0)
			{
				message = answer.substring(end + 1).trim();
			}
		}
		catch (Exception e)
		{
		}
		close();
		return code;
	}

	/**
	 * Saves the options: the sound settings
	 */
	public final void save()
	{
		GameMIDletZUMA.instance.writeSoundSettings();
	}

	/**
	 * Closes the connection to the server, if one is open
	 */
	public final void close()
	{
		try
		{
			connection.close();
		}
		catch (Exception e)
		{
		}
		connection = null;
	}

	/** The server's text of the last answer, null when there was none */
	public String message;

	private HttpConnection connection;
}
