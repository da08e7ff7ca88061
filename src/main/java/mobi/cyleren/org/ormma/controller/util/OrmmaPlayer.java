package mobi.cyleren.org.ormma.controller.util;

import java.util.HashMap;

/**
 * The ad player's bookkeeping: how long each video has been played, by its
 * address.
 */
public class OrmmaPlayer {
	public static final HashMap<String, Integer> duration_played = new HashMap<String, Integer>();
}
