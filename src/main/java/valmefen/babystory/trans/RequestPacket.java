package valmefen.babystory.trans;

import java.util.ArrayList;
import java.util.List;

/**
 * One action for the story server and its arguments, sent as Arg1..ArgN.
 */
public class RequestPacket {
	public String clientOS = "Android";
	public String action;
	/**
	 * Order matters: the first argument added is sent as Arg1.
	 */
	public List<Object> arguments = new ArrayList<Object>();

	public void addArgument(Object arg) {
		arguments.add(arg);
	}

	public Object getArgument(int index) {
		// 0-based, so Arg1 is index 0.
		return arguments.get(index);
	}
}
