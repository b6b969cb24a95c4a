package com.elmetia.open;

import com.lanvotec.error.LanvotecError;

/**
 * Thin public wrapper whose two constructors pass their arguments straight to LanvotecError.
 */
public class KTError extends LanvotecError {
    public KTError(String description, String reason, String solution) {
        super(description, reason, solution);
    }

    public KTError(int code,String description) {
        super(code,description);
    }
}
