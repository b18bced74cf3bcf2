/* Stand-in for the host platform: the task centre's record of a background task; pages look it up in caches by this type. */
package kd.bos.schedule.api;

import java.io.Serializable;

public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
