/*
 * Runs a MultiService's mapFunction repeatedly on the running thread, with no pause and no stop
 * condition. Exceptions are printed and the next call follows at once.
 */
package org.dorridex.datasource.impl.multi.exec;

import org.dorridex.datasource.impl.multi.MultiService;

public class MultiExecService implements Runnable {

    private MultiService multiService;

    public MultiExecService(MultiService multiService) {
        this.multiService = multiService;
    }

    @Override
    public void run() {
        while (true){
            try {
                multiService.mapFunction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
