/*
 * Contract for the work that MultiExecService calls over and over.
 */
package org.dorridex.datasource.impl.multi;

public interface MultiService {

    public void mapFunction() throws Exception;

}
