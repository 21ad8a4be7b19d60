package prirefen.userpad;

/**
 * The chair's state as its report frame gives it. A frame is 40 bytes: the lead byte 0x84, one
 * data byte (0 to 127) per field in the order decode reads them, timeSecond taking two (high
 * seven bits, then low seven bits), and a checksum made as the command frame's is:
 * ~(sum of the bytes before it) & 0x7f.
 */
public class BluetoothTransfer {
	public static final int FRAME_LENGTH = 40;
	public int nChairRunState;
	public int nMaunalSubMode;
	public int nBackSubRunMode;
	public int bKeyWaistHeat;
	public int nCurKneadKnockSpeed;
	public int nKeyKneadWidth;
	public int nKeySeatVibrateStrength;
	public int airBagStrength;
	public int nKeyBackLocate;
	public int timeSecond;
	public int bValveFlag;
	public int bRollerEnable;
	public int nRollerPWM;
	public int airbagHand;
	public int airbagNeck;
	public int zeroLocate;
	public int WalkMotorPosition;
	public int bodyDetect;
	public int bShoulderAdjust;
	public int bDetectResult;
	public int nFinalWalkMotorLocate;
	public int nCurLegPadMotorState;
	public int nCurBackPadMotorState;
	public int nBuzzerMode;
	public int bMP3_AD_Enable;
	public int nAvrADResult;
	public int airBagPart;
	public int bHasNoLegExtend;
	public int bIsNewProc;
	public int bIs3D;
	public int n3DSkillMode;
	public int n3DModeStrength;
	public int airbagAuto;
	public int airBagFunPartLeg;
	public int airBagFunPartBackWaist;
	public int airBagFunPartHandShoulder;
	public int airBagFunPartSeat;
	/**
	 * The last frame decoded, in hex.
	 */
	public String inString = "";

	/**
	 * Takes the fields from a whole frame. A frame whose lead byte or checksum is wrong changes
	 * nothing.
	 * @return whether the frame was taken
	 */
	public boolean decode(byte[] frame) {
		int sum = 0;
		for(int i = 0; i < FRAME_LENGTH - 1; i++)
			sum += frame[i];
		if((frame[0] != (byte)0x84) || (frame[FRAME_LENGTH - 1] != (byte)((~sum) & 0x7f)))
			return false;
		int i = 1;
		nChairRunState = frame[i++];
		nMaunalSubMode = frame[i++];
		nBackSubRunMode = frame[i++];
		bKeyWaistHeat = frame[i++];
		nCurKneadKnockSpeed = frame[i++];
		nKeyKneadWidth = frame[i++];
		nKeySeatVibrateStrength = frame[i++];
		airBagStrength = frame[i++];
		nKeyBackLocate = frame[i++];
		timeSecond = (frame[i++] << 7) | frame[i++];
		bValveFlag = frame[i++];
		bRollerEnable = frame[i++];
		nRollerPWM = frame[i++];
		airbagHand = frame[i++];
		airbagNeck = frame[i++];
		zeroLocate = frame[i++];
		WalkMotorPosition = frame[i++];
		bodyDetect = frame[i++];
		bShoulderAdjust = frame[i++];
		bDetectResult = frame[i++];
		nFinalWalkMotorLocate = frame[i++];
		nCurLegPadMotorState = frame[i++];
		nCurBackPadMotorState = frame[i++];
		nBuzzerMode = frame[i++];
		bMP3_AD_Enable = frame[i++];
		nAvrADResult = frame[i++];
		airBagPart = frame[i++];
		bHasNoLegExtend = frame[i++];
		bIsNewProc = frame[i++];
		bIs3D = frame[i++];
		n3DSkillMode = frame[i++];
		n3DModeStrength = frame[i++];
		airbagAuto = frame[i++];
		airBagFunPartLeg = frame[i++];
		airBagFunPartBackWaist = frame[i++];
		airBagFunPartHandShoulder = frame[i++];
		airBagFunPartSeat = frame[i++];
		StringBuilder hex = new StringBuilder();
		for(byte b : frame)
			hex.append(String.format("%02X", b & 0xff));
		inString = hex.toString();
		return true;
	}
}
