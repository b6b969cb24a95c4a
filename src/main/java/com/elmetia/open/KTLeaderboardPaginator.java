/*
 * Mutable result holder for one leaderboard page, passed to the leaderboard listeners as the
 * paginator argument. It keeps the list of ranked users together with the caller's own rank and
 * score, the next and previous page cursors, and leaderboard details such as name, icon and id.
 * Every field is set only through its setter, and no setter checks its value against the others.
 */
package com.elmetia.open;

import com.elmetia.core.Paginator;

import java.util.ArrayList;

public class KTLeaderboardPaginator extends Paginator {

    private int total;
    private int myRank;
    private String nextCursor;
    private String previousCursor;
    /**
     * The score is kept as a String while total and myRank are ints, so any number parsing is left
     * to whoever reads it.
     */
    private String myScore;
    /**
     * The item count is stored on its own and is not derived from users.size(); the two can differ
     * if only one is set.
     */
    private int itemCount;
    private ArrayList<KTUser> users;
    private String leaderboardName;
    private String leaderboardIcon;
    private String leaderboardId;
    private String periodicalSummaryId;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getMyRank() {
        return myRank;
    }

    public void setMyRank(int myRank) {
        this.myRank = myRank;
    }

    public String getMyScore() {
        return myScore;
    }

    public void setMyScore(String myScore) {
        this.myScore = myScore;
    }

    /**
     * The four cursor overrides read and write the nextCursor and previousCursor fields declared
     * in this class.
     */
    @Override
    public String getNextCursor() {
        return nextCursor;
    }

    @Override
    public void setNextCursor(String cursor) {
        this.nextCursor = cursor;
    }

    @Override
    public String getPreviousCursor() {
        return previousCursor;
    }

    @Override
    public void setPreviousCursor(String previousCursor) {
        this.previousCursor = previousCursor;
    }

    public void setItemCount(int count) {
        this.itemCount = count;
    }

    public int getItemCount() {
        return itemCount;
    }

    public ArrayList<KTUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<KTUser> users) {
        // The list reference is stored as given, so later changes the caller makes to that list
        // show through getUsers.
        this.users = users;
    }

    public String getLeaderboardName() {
        return leaderboardName;
    }

    public void setLeaderboardName(String leaderboardName) {
        this.leaderboardName = leaderboardName;
    }

    public String getLeaderboardIcon() {
        return leaderboardIcon;
    }

    public void setLeaderboardIcon(String leaderboardIcon) {
        this.leaderboardIcon = leaderboardIcon;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public void setLeaderboardId(String leaderboardId) {
        this.leaderboardId = leaderboardId;
    }

    public void setPeriodicalSummaryId(String periodicalSummaryId) {
        this.periodicalSummaryId = periodicalSummaryId;
    }

    public String getPeriodicalSummaryId() {
        return periodicalSummaryId;
    }
}
