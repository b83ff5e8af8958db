package kr.co.zalvevik.eversafe;

/**
 * EversafeLibrary.java
 *
 * 이버스펀을 관리하기 위한 기본값을 정의한 class.
 */
public final class EversafeLibrary {

    /**
     * Eversafe Token Version
     */
    public static final byte TOKEN_VERISON = 2;
}
