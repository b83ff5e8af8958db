package kr.co.zalvevik.eversafe.components.base64;

/**
 * commons-codec's Base64, under the name the SDK imports.
 */
public class Base64 extends org.apache.commons.codec.binary.Base64 {
}
