/*
 * Exercises the public leaderboard API against the test server: reporting scores, the global board
 * with paging, the friends board for the current and last period, and errors. Each test creates a
 * new board whose id joins a class-wide counter and nanoTime, so scores from earlier tests never
 * show up. Every API call takes a callback that stores its arguments in an AtomicReference. await
 * waits through Sdk.waitFor until that reference is set, so each helper returns the callback's
 * arguments as an array in their declared order.
 */
package com.elmetia.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.KTUser;
import com.elmetia.stubs.server.StandInState.Account;
import com.elmetia.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** KTLeaderboard against the stand-in: scores reported by players, ranked per board and period. */
@RunWith(RobolectricTestRunner.class)
public class KTLeaderboardTest {
	/**
	 * Static because JUnit makes a new instance for each test; an instance field would restart at
	 * zero every time.
	 */
	private static int boards;

	private String board;
	private Account[] players;

	@Before
	public void setUp() {
		Sdk.start();
		board = "board" + (++boards) + "-" + System.nanoTime();
		Sdk.state().addLeaderboard(board, "Best scores");
	}

	@After
	public void tearDown() {
		Sdk.logout();
	}

	/** Three players log in in turn and report scores 200, 500 and 300; the first stays logged in. */
	private void threePlayersReport() {
		players = new Account[3];
		long[] scores = {200, 500, 300};
		// Players report in reverse order, so players[0] logs in last and stays logged in, and its
		// rank and score are what pages report as "my" values.
		for (int i = 2; i >= 0; i--) {
			players[i] = Sdk.login("lb" + i + "-" + System.nanoTime());
			Object[] result = report(scores[i], board);
			assertTrue("report " + i, (Boolean) result[0]);
			// result[2] is the score the callback echoes; both sides are boxed Longs, so they
			// compare by value.
			assertEquals(scores[i], result[2]);
		}
	}

	/**
	 * Result array: successful, leaderboard id, score, error.
	 */
	private static Object[] report(long score, String id) {
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		KTLeaderboard.reportScore(score, id, new KTLeaderboard.OnReportScoreListener() {
			@Override
			public void onReportScoreResult(boolean successful, String leaderBoardId, long score, KTError error) {
				result.set(new Object[] {successful, leaderBoardId, score, error});
			}
		});
		return await(result);
	}

	private static Object[] global(String id, int page, int size) {
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		KTLeaderboard.globalLeaderboard(id, page, size, new KTLeaderboard.OnGetLeaderboardListener() {
			@Override
			public void onGetLeaderboardResult(boolean successful, String id, KTLeaderboardPaginator paginator, KTError error) {
				result.set(new Object[] {successful, id, paginator, error});
			}
		});
		return await(result);
	}

	private static KTLeaderboardPaginator friends(boolean last, String id) {
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		KTLeaderboard.OnGetFriendsLeaderboardListener listener = new KTLeaderboard.OnGetFriendsLeaderboardListener() {
			@Override
			public void onGetFriendsLeaderboardResult(boolean successful, String id, KTLeaderboardPaginator paginator, KTError error) {
				result.set(new Object[] {successful, id, paginator, error});
			}
		};
		// last picks the board of the period that ended; otherwise the current period's friends
		// board is read.
		if (last) {
			KTLeaderboard.lastFriendLeaderboard(id, 0, 20, listener);
		} else {
			KTLeaderboard.friendsLeaderboard(id, 0, 20, listener);
		}
		Object[] reply = await(result);
		// This helper asserts success and the echoed id itself and returns only the paginator.
		assertTrue((Boolean) reply[0]);
		assertEquals(id, reply[1]);
		return (KTLeaderboardPaginator) reply[2];
	}

	private static Object[] await(final AtomicReference<Object[]> result) {
		Sdk.waitFor("the leaderboard reply", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return result.get() != null;
			}
		});
		return result.get();
	}

	/**
	 * The user id is compared as the decimal text of the account id, and the score as text.
	 */
	private static void assertUser(Account account, long rank, String score, KTUser user) {
		assertEquals(String.valueOf(account.id), user.getUserId());
		assertEquals(account.nickname, user.getNickname());
		assertEquals(rank, user.getRank());
		assertEquals(score, user.getScore());
	}

	@Test
	public void globalLeaderboardRanksReportedScoresWithOwnRank() {
		threePlayersReport();
		Object[] reply = global(board, 0, 20);
		assertTrue((Boolean) reply[0]);
		KTLeaderboardPaginator page = (KTLeaderboardPaginator) reply[2];
		assertEquals(board, page.getLeaderboardId());
		assertEquals("Best scores", page.getLeaderboardName());
		assertEquals(3, page.getTotal());
		assertEquals(3, page.getItemCount());
		// Ranked by score: 500 (players[1]) is rank 1, 300 (players[2]) rank 2, 200 (players[0])
		// rank 3. players[0] is logged in, so my rank is 3 and my score "200".
		assertUser(players[1], 1, "500", page.getUsers().get(0));
		assertUser(players[2], 2, "300", page.getUsers().get(1));
		assertUser(players[0], 3, "200", page.getUsers().get(2));
		assertEquals(3, page.getMyRank());
		assertEquals("200", page.getMyScore());

		// A lower score does not replace the player's best.
		assertTrue((Boolean) report(100, board)[0]);
		page = (KTLeaderboardPaginator) global(board, 0, 20)[2];
		assertEquals("200", page.getMyScore());
	}

	@Test
	public void pagingReturnsTheNextPageByCursor() {
		threePlayersReport();
		// With page size 2 the first page holds 500 and 300. Its next cursor, parsed as a number,
		// is the page argument that returns the single remaining entry, 200. An empty cursor marks
		// the last page.
		KTLeaderboardPaginator first = (KTLeaderboardPaginator) global(board, 0, 2)[2];
		assertEquals(2, first.getItemCount());
		assertUser(players[1], 1, "500", first.getUsers().get(0));
		assertNotNull(first.getNextCursor());
		KTLeaderboardPaginator second = (KTLeaderboardPaginator) global(board, Integer.parseInt(first.getNextCursor()), 2)[2];
		assertEquals(1, second.getItemCount());
		assertUser(players[0], 3, "200", second.getUsers().get(0));
		assertEquals("", second.getNextCursor());
		assertEquals(3, second.getMyRank());
	}

	@Test
	public void friendsLeaderboardHoldsOnlyFriendsAndTheCaller() {
		threePlayersReport();
		// Only players[0] and players[2] become friends, so players[1] and its 500 are left out.
		// Ranks count within this board: 300 is 1 and 200 is 2.
		Sdk.state().makeFriends(players[0], players[2]);
		KTLeaderboardPaginator page = friends(false, board);
		assertEquals(2, page.getItemCount());
		assertUser(players[2], 1, "300", page.getUsers().get(0));
		assertUser(players[0], 2, "200", page.getUsers().get(1));
		assertEquals(2, page.getMyRank());

		// After the period ends the last boards hold its scores and the current ones start empty.
		Sdk.state().endLeaderboardPeriod(board);
		assertEquals(0, friends(false, board).getItemCount());
		KTLeaderboardPaginator last = friends(true, board);
		assertEquals(2, last.getItemCount());
		assertUser(players[2], 1, "300", last.getUsers().get(0));
	}

	@Test
	public void reportScoreWithoutLoginFails() {
		Sdk.logout();
		Object[] result = report(100, board);
		assertFalse((Boolean) result[0]);
		// Without a login the report fails with error code 11101, and the server's board stores no
		// score.
		assertEquals(11101, ((KTError) result[3]).code);
		assertTrue(Sdk.state().leaderboards.get(board).scores.isEmpty());
	}

	@Test
	public void unknownLeaderboardFailsWithTheServersError() {
		// A logged-in player asks for an unknown board; the error's code and description come
		// through from the server, and the paginator is null.
		Sdk.login("lbx-" + System.nanoTime());
		Object[] reply = global("no-such-board", 0, 20);
		assertFalse((Boolean) reply[0]);
		assertNull(reply[2]);
		KTError error = (KTError) reply[3];
		assertEquals(150401, error.code);
		assertEquals("No such leaderboard", error.description);
	}
}
