rem nortetix daemon version 10
rem Read by catalina.bat: the JVM options of the daemon's Tomcat. The daemon carries -Xmx and -Xss forward from a legacy Tomcat.
set "CATALINA_OPTS=%CATALINA_OPTS% -Xmx1024m -Xss1m -Djava.awt.headless=true"
