package ru.fenvavo.cardreaderlib.data;

import java.util.List;

/** The terminal ids (TID) a reader reports. */
public class TerminalIdResultDataConv {
    private final List<String> terminalIds;

    public TerminalIdResultDataConv(List<String> terminalIds) {
        this.terminalIds = terminalIds;
    }

    public List<String> getTerminalIds() {
        return terminalIds;
    }
}
