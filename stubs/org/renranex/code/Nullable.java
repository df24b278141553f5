// Stand-in for the host application's annotation: marks a value that may be null.
package org.renranex.code;

public @interface Nullable {
}
