/*
 * Starts the stand-in for the game's server (see StandInServer) with the paths of every area,
 * answering from the given state. The base URL (getBaseUrl()) goes into ELMETIA_SERVER_URL.
 */
package com.elmetia.stubs.server;

import java.io.IOException;

public class StandIns {

	public static StandInServer start(StandInState state) throws IOException {
		StandInServer server = new StandInServer();
		BaseRoutes.install(server, state);
		AccountRoutes.install(server, state);
		FriendRoutes.install(server, state);
		LeaderboardRoutes.install(server, state);
		CommunityRoutes.install(server, state);
		MessageRoutes.install(server, state);
		AnalyticsRoutes.install(server, state);
		state.sessionServer = server.start();
		return server;
	}
}
