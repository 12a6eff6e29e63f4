# nortetix daemon version 10
# Read by catalina.sh: the JVM options of the daemon's Tomcat. The daemon carries -Xmx and -Xss forward from a legacy Tomcat.
CATALINA_OPTS="$CATALINA_OPTS -Xmx1024m -Xss1m -Djava.awt.headless=true"
