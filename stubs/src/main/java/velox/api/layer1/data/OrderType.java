package velox.api.layer1.data;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public enum OrderType {
    MKT, LMT, STP, STP_LMT
}
