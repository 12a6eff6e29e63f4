// Stand-in for the application server's own request object; wraps the request Tomcat serves, and
// its upgrade() hands on to Tomcat's.
package jeus.servlet.engine;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpServletRequestImpl extends HttpServletRequestWrapper {

    public HttpServletRequestImpl(HttpServletRequest request) {
        super(request);
    }
}
