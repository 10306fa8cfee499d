/*
 * Holds a closed set of container states, each an integer code with a display name, and turns raw
 * codes back into those shared constants. The static block builds the constants, the lookup list
 * then collects them, and fromCode searches that list by code alone, because equals and hashCode
 * ignore the description. An unknown code is logged as a warning and comes back as a new instance
 * that matches no constant.
 */
package com.brarifen.fort.domain;

import com.brarifen.fort.util.Logger;

import java.util.Arrays;
import java.util.List;

public class ContainerStatus {

    public static final ContainerStatus CONTAINER_INACTIVE;
    public static final ContainerStatus CONTAINER_ACTIVE;
    public static final ContainerStatus CONTAINER_CREATION_IN_PROGRESS;
    public static final ContainerStatus CONTAINER_LOCKED;
    public static final ContainerStatus CONTAINER_DOESNT_EXISTS;
    public static final ContainerStatus CONTAINER_CREATED_NOT_ACTIVATED;
    public static final ContainerStatus CONTAINER_REMOVE_IN_PROGRESS;

    static {
        CONTAINER_INACTIVE = new ContainerStatus(90, "CONTAINER_INACTIVE");
        CONTAINER_ACTIVE = new ContainerStatus(91, "CONTAINER_ACTIVE");
        CONTAINER_CREATION_IN_PROGRESS = new ContainerStatus(93, "CONTAINER_CREATION_IN_PROGRESS");
        CONTAINER_LOCKED = new ContainerStatus(95, "CONTAINER_LOCKED");
        CONTAINER_DOESNT_EXISTS = new ContainerStatus(-1, "CONTAINER_DOESNT_EXISTS");
        CONTAINER_CREATED_NOT_ACTIVATED = new ContainerStatus(96, "CONTAINER_CREATED_NOT_ACTIVATED");
        CONTAINER_REMOVE_IN_PROGRESS = new ContainerStatus(94, "CONTAINER_REMOVE_IN_PROGRESS");
    }

    /**
     * Static initializers run in textual order, so this list is filled only after the static block
     * above has assigned every constant; placed above the block it would hold nulls.
     */
    private static List<ContainerStatus> statuses = Arrays.asList(

            CONTAINER_INACTIVE,
            CONTAINER_ACTIVE,
            CONTAINER_CREATION_IN_PROGRESS,
            CONTAINER_LOCKED,
            CONTAINER_DOESNT_EXISTS,
            CONTAINER_CREATED_NOT_ACTIVATED,
            CONTAINER_REMOVE_IN_PROGRESS
    );

    public static ContainerStatus fromCode(int code) {
        // The probe is located by indexOf through equals, so only its code matters: fromCode(91)
        // returns the CONTAINER_ACTIVE constant itself, while fromCode(92) keeps this probe,
        // described as "STATUS_RESULT_CODE - 92".
        ContainerStatus result = new ContainerStatus(code, "STATUS_RESULT_CODE - " + code);

        int index = statuses.indexOf(result);
        if (index != -1) {
            result = statuses.get(index);
        } else {
            Logger.w("ContainerStatus", "Unknown container status - table update needed. Code:" + code);
        }

        return result;
    }

    private int code;
    private String description;

    private ContainerStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + code;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        ContainerStatus other = (ContainerStatus) obj;
        if (code != other.code) {
            return false;
        }

        return true;
    }
}
