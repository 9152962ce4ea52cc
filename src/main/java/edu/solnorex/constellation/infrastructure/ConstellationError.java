package edu.solnorex.constellation.infrastructure;

/**
 * Error states kept in memory by ApplicationState. NoError is the cleared state.
 */
public enum ConstellationError {
    /**
     * Error when trying to get an exclusive session lock to ping the %pingSessionUrl% service.
     */
    PingLockError,

    /**
     * Error when a user has logged in on another device that exceeds the number of concurrent sessions stated in their user statement.
     */
    MaximumConcurrentSessionsError,
    
    /**
     * There is no error.
     */
    NoError;
}
