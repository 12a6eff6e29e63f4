// Stand-in for the application server's management view of a WebSocket server container.
package jeus.servlet.websocket;

import jeus.util.ThreadPoolInfo;

public interface ServerContainerManagementView {

    ThreadPoolInfo getSnapshotOfAsyncSendWorkerThreads(boolean getStackTrace);
}
