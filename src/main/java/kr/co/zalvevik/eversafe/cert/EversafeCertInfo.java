/*
 * Declares the parsing contract and the code tables used by the certificate-info encoding: status
 * codes, one-byte record tags, token types and threat bit flags. Each enum keeps its wire value in
 * a public final field. The lookup methods map a received value back to a constant and fall back
 * to a default instead of failing. The crypto helpers in this package build their key records from
 * the extend_* tags.
 */
package kr.co.zalvevik.eversafe.cert;

public interface EversafeCertInfo
{
	/**
	 * Implementations fill their state from an encoded byte array and may throw any exception on
	 * malformed input.
	 */
	public void parse(byte[] b) throws Exception;

	public static enum Status
	{
		/**
		 * Status.UNSPECIFIED.code = -1;
		 */
		UNSPECIFIED(-1),
		/**
		 * Status.SUCCESS.code = 0;
		 */
		SUCCESS(0),
		/**
		 * Status.TERMINATED.code = 1;
		 */
		TERMINATED(1),
		/**
		 * Status.EMERGENCY.code = 2;
		 */
		EMERGENCY(2),
		/**
		 * Status.TIMEOVER.code = 3;
		 */
		TIMEOVER(3),
		/**
		 * Status.ERROR.code = 4;
		 */
		ERROR(4),
		/**
		 * Status.BASIC.code = 5;
		 */
		BASIC(5),
		/**
		 * Status.EMERGENCY_TIMEOUT.code = 6;
		 */
		EMERGENCY_TIMEOUT(6),
		/**
		 * Status.BYPASS.code = 16;
		 */
		BYPASS(16);

		/**
		 * Numeric status value; the codes are not contiguous, since BYPASS jumps from 6 to 16.
		 */
		public final int code;

		private Status(int code)
		{
			this.code = code;
		}
		
		;
	}

	public static enum Tag
	{
		/**
		 * 초기값 0
		 */
		e_unspecified(0),
		/**
		 * 0x01
		 */
		e_sessionId(0x01),
		/**
		 * 0x02
		 */
		e_sessionToken(0x02),
		/**
		 * 0x03
		 */
		e_android_deviceId(0x03),
		/**
		 * 0x04
		 */
		e_ios_deviceId(0x04),
		/**
		 * 0x05
		 */
		e_registrationCode(0x05),
		/**
		 * 0x08
		 */
		e_e2e_randomkey(0x08),
		/**
		 * 0x10
		 */
		e_status(0x10),
		/**
		 * 0x11
		 */
		e_threats(0x11),
		/**
		 * 0x1f
		 */
		e_androidArchType(0x1f),
		/**
		 * 0x20
		 */
		e_phoneNumber(0x20),
		/**
		 * 0x21
		 */
		e_deviceModel(0x21),
		/**
		 * 0x22
		 */
		e_osVersion(0x22),
		/**
		 * 0x23
		 */
		e_sdkVersion(0x23),
		/**
		 * 0x24
		 */
		e_networkType(0x24),
		/**
		 * 0x25
		 */
		e_token_level(0x25),
		/**
		 * 0x26
		 */
		e_error(0x26),
		/**
		 * 0x27
		 */
		e_mode(0x27),
		/**
		 * 0x28
		 */
		e_requested_mode(0x28),
		/**
		 * 0x29
		 */
		e_mode_status(0x29),
		/**
		 * 0x2a
		 */
		e_protocol_trace_type_1(0x2a),
		/**
		 * 0x2b
		 */
		e_protocol_trace_type_2(0x2b),
		/**
		 * 0x2c
		 */
		e_protocol_trace_type_3(0x2c),
		/**
		 * 0x2d
		 */
		e_protocol_trace_type_4(0x2d),
		/**
		 * 0x2e
		 */
		e_protocol_trace_result_1(0x2e),
		/**
		 * 0x2f
		 */
		e_protocol_trace_result_2(0x2f),
		/**
		 * 0x30
		 */
		e_protocol_trace_result_3(0x30),
		/**
		 * 0x31
		 */
		e_protocol_trace_result_4(0x31),
		/**
		 * 0x32
		 */
		e_protocol_trace_time_1(0x32),
		/**
		 * 0x33
		 */
		e_protocol_trace_time_2(0x33),
		/**
		 * 0x34
		 */
		e_protocol_trace_time_3(0x34),
		/**
		 * 0x35
		 */
		e_protocol_trace_time_4(0x35),
		/**
		 * 0x36
		 */
		e_init_time(0x36),
		/**
		 * 0x37
		 */
		e_token_time(0x37),
		/**
		 * 0x38
		 */
		e_start_request_time(0x38),
		/**
		 * 0x39
		 */
		e_end_request_time(0x39),
		/**
		 * 0x83
		 */
		e_android_deviceId_trimmable(0x83),
		/**
		 * 0x0A
		 */
		e_token_type(0x0A),
		/**
		 * 0x50
		 */
		e_dependence_info(0x50),
		/**
		 * 0x15
		 */
		e_android_package_digest(0x15),
		/**
		 * 0x18
		 */
		e_android_arm64_digest(0x18),
		/**
		 * 0x19
		 */
		e_android_signature_digest(0x19),
		/**
		 * 0x51
		 */
		e_otp(0x51),
		/**
		 * 0x52
		 */
		e_otp_time(0x52),
		/**
		 * 0x53
		 */
		e_encryption_key(0x53),

		/**
		 * The extend_* tags reuse codes 0x01 to 0x05, which earlier constants already hold, so get
		 * can never return them.
		 */
		extend_e2e_version(0x01),

		extend_ee2e_schema(0x02),

		extend_ee2e_key(0x03),

		extend_ee2e_iv(0x04),

		extend_ee2e_digest_algorithm(0x05);

		public final int code;

		private Tag(int code)
		{
			this.code = code;
		};

		/**
		 * Scans in declaration order and returns the first constant whose code matches, so
		 * get(0x01) yields e_sessionId and never extend_e2e_version; an unlisted code such as 0x99
		 * yields e_unspecified.
		 */
		public static Tag get(int code)
		{
			for (Tag t : values())
				if (t.code == code) { return t; }

			return Tag.e_unspecified;
		}
	}
	
	public static enum TokenType {
		SECURE_TOKEN((byte) 0x01),
		ENCRYPT_TOKEN((byte) 0x02);
		
		public final byte code;
		
		TokenType(byte t) {
			code = t;
		}
	}
	
	public static enum ThreatType
	{
		/**
		 * Each threat occupies one bit, from bit 15 down to bit 6, e.g. unknown is 32768 and c_rom
		 * is 64, so several threats can be OR-ed into one int.
		 */
		unknown(0x01 << 15, "UNKNOWN"), 
		app(0x01 << 14, "APP"), 
		adb(0x01 << 13, "ADB"), 
		debugger(0x01 << 12, "DEBUGGER"),
		usb(0x01 << 11, "USB"), 
		wifi(0x01 << 10, "WIFI"), 
		session(0x01 << 9, "SESSION"), 
		os(0x01 << 8, "OS"),
		os_emergency(0x01 << 7, "OS_EMERGENCY"), 
		c_rom(0x01 << 6, "C-ROM");

		public final int code;
		/**
		 * Display name used by get; it can differ from the constant name, e.g. c_rom maps to
		 * "C-ROM".
		 */
		public final String name;	
		
		private ThreatType(int code, String name)
		{
			this.code = code;
			this.name = name;
		};
		/**
		 * Matches the display name exactly and case-sensitively; null, "c_rom" or any other
		 * unmatched name returns unknown.
		 */
		public static ThreatType get(String threatName) {
			for (ThreatType t : values()) {
				if (t.name != null && t.name.equals(threatName))
					return t;
			}
			
			return ThreatType.unknown;
		}
	}
}
