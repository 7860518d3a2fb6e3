package com.valretix.ads.checker.logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Default log strategy: keeps the lines in memory, oldest first, for the life of the process.
 */
public class LogInMem implements ILogStrategy {
    private final List<String> mLogs = new ArrayList<>();

    @Override
    public void addLog(String log) {
        mLogs.add(log);
    }

    /**
     * Returns a copy, so the caller cannot change the stored lines.
     */
    @Override
    public List<String> getLogs() {
        return new ArrayList<>(mLogs);
    }

    @Override
    public void clear() {
        mLogs.clear();
    }
}
