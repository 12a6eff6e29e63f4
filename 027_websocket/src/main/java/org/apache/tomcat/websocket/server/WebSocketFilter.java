/*
 * Servlet filter that intercepts WebSocket upgrade requests and hands those whose path matches a
 * registered endpoint to UpgradeUtil.doUpgrade. Requests that are not upgrades, or whose path has
 * no mapping, continue down the filter chain unchanged; mapped upgrades never continue the chain.
 */
package org.apache.tomcat.websocket.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSocketFilter implements Filter {

	static final String FILTER_NAME = "JEUS WebSocket(JSR 356) Filter";

	private WebSocketServerContainer serverContainer;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// The container is read once from this servlet context attribute and shared by every
		// request, so it must be stored there before the filter initialises.
		serverContainer = (WebSocketServerContainer) filterConfig.getServletContext()
				.getAttribute("javax.websocket.server.ServerContainer");
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {

		if (!UpgradeUtil.isWebSocketUpgradeRequest(servletRequest)) {
			chain.doFilter(servletRequest, servletResponse);
			return;
		}

		HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
		HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

		String path;
		// The mapping path is the servlet path plus any path info, e.g. "/ws" and "/room/1" give
		// "/ws/room/1"; without path info only the servlet path is used.
		String pathInfo = httpServletRequest.getPathInfo();
		if (pathInfo == null) {
			path = httpServletRequest.getServletPath();
		} else {
			path = httpServletRequest.getServletPath() + pathInfo;
		}

		WebSocketMappingResult mappingResult = serverContainer.findMapping(path);

		if (mappingResult == null) {
			// No endpoint registered for the requested path. Let the application
			// handle it (it might redirect or forward for example)
			chain.doFilter(servletRequest, servletResponse);
			return;
		}

		// The mapping result supplies the matched endpoint config and the path parameter values
		// taken from the request path.
		UpgradeUtil.doUpgrade(serverContainer, httpServletRequest, httpServletResponse, mappingResult.getConfig(),
				mappingResult.getPathParams());
	}

	@Override
	public void destroy() {
	}

}
