// Stand-in for the host application's annotation: marks a value that is never null.
package org.renranex.code;

public @interface NotNull {
}
