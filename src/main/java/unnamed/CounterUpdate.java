/*
 * Plain data for one counter change: the player, the counter master name and the delta to add.
 */
package unnamed;

/**
 * カウンター加算用の情報
 */
public final class CounterUpdate {

	public int playerId;
	public String playerCounterMasterName;
	public int countDelta;
}
