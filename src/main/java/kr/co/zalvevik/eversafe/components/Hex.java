package kr.co.zalvevik.eversafe.components;

/**
 * commons-codec's Hex, under the name the SDK imports.
 */
public class Hex extends org.apache.commons.codec.binary.Hex {
}
