package com.valretix.ads.checker.logger;

import java.util.List;

/**
 * Where the log panel keeps its lines; LogView writes, reads and clears only through this.
 */
public interface ILogStrategy {
    void addLog(String log);

    List<String> getLogs();

    void clear();
}
