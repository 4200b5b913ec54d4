// Stand-in for the ANT+ plugin library: a simulated trainer. It is IN_USE and reports each second
// a steady speed of 8 m/s, the distance that speed adds up to, a cadence of 90 rpm and, as its
// power, the target power last sent to it (0 W until one is sent; a track resistance (grade)
// request leaves it as it is). Every request finishes with SUCCESS.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusFitnessEquipmentPcc extends AntPlusCommonPcc {
	public enum EquipmentType {
		TRAINER
	}

	public enum EquipmentState {
		IN_USE
	}

	public enum HeartRateDataSource {
		UNKNOWN
	}

	public enum TrainerDataSource {
		TRAINER_DATA
	}

	public interface IFitnessEquipmentStateReceiver {
		void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags, EquipmentType equipmentType, EquipmentState equipmentState);
	}

	public interface IGeneralFitnessEquipmentDataReceiver {
		void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime, long cumulativeDistance, BigDecimal instantaneousSpeed, boolean virtualInstantaneousSpeed, int instantaneousHeartRate, HeartRateDataSource heartRateDataSource);
	}

	public interface ICalculatedTrainerPowerReceiver {
		void onNewCalculatedTrainerPower(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedPower);
	}

	public interface IRawTrainerDataReceiver {
		void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, int instantaneousCadence, int accumulatedPower, long instantaneousPower);
	}

	public static class UserConfiguration {
		public BigDecimal userWeight;
		public BigDecimal bicycleWeight;
		public BigDecimal bicycleWheelDiameter;
	}

	public class TrainerMethods {
		private ICalculatedTrainerPowerReceiver calculatedTrainerPowerReceiver;
		private IRawTrainerDataReceiver rawTrainerDataReceiver;

		public void subscribeCalculatedTrainerPowerEvent(ICalculatedTrainerPowerReceiver receiver) {
			calculatedTrainerPowerReceiver = receiver;
		}

		public void subscribeRawTrainerDataEvent(IRawTrainerDataReceiver receiver) {
			rawTrainerDataReceiver = receiver;
		}

		public void requestSetTargetPower(BigDecimal targetPower, IRequestFinishedReceiver receiver) {
			power = targetPower;
			finishRequest(receiver);
		}

		/**
		 * The grade and rolling resistance are dropped, where the real plugin sends them to the
		 * trainer.
		 */
		public void requestSetTrackResistance(BigDecimal grade, BigDecimal rollingResistanceCoefficient, IRequestFinishedReceiver receiver) {
			finishRequest(receiver);
		}
	}

	private static final int SPEED = 8;
	private static final int CADENCE = 90;

	private final TrainerMethods trainerMethods = new TrainerMethods();
	private IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver;
	private IGeneralFitnessEquipmentDataReceiver generalFitnessEquipmentDataReceiver;
	private BigDecimal power = BigDecimal.ZERO;
	private long seconds;
	private long distance;
	private int accumulatedPower;

	/**
	 * Ignores the device number, threshold and state receiver, which the real library uses to pick
	 * and watch a trainer.
	 */
	public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(Context context, int antDeviceNumber, int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver, IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver) {
		AntPlusFitnessEquipmentPcc pcc = new AntPlusFitnessEquipmentPcc();
		pcc.fitnessEquipmentStateReceiver = fitnessEquipmentStateReceiver;
		return grantAccess(pcc, resultReceiver);
	}

	public void subscribeGeneralFitnessEquipmentDataEvent(IGeneralFitnessEquipmentDataReceiver receiver) {
		generalFitnessEquipmentDataReceiver = receiver;
	}

	public TrainerMethods getTrainerMethods() {
		return trainerMethods;
	}

	/**
	 * The configuration is dropped, where the real plugin sends the weights and wheel size to the
	 * equipment.
	 */
	public void requestSetUserConfiguration(UserConfiguration userConfiguration, IRequestFinishedReceiver receiver) {
		finishRequest(receiver);
	}

	@Override
	protected void report(long timestamp) {
		seconds++;
		distance += SPEED;
		accumulatedPower += power.intValue();
		EnumSet<EventFlag> noFlags = EnumSet.noneOf(EventFlag.class);
		if (fitnessEquipmentStateReceiver != null) {
			fitnessEquipmentStateReceiver.onNewFitnessEquipmentState(timestamp, noFlags, EquipmentType.TRAINER, EquipmentState.IN_USE);
		}
		if (generalFitnessEquipmentDataReceiver != null) {
			// Heart rate is always -1 from an UNKNOWN source, and speed a fixed 8 m/s whatever the
			// power, so after 3 reports the distance is 24 m.
			generalFitnessEquipmentDataReceiver.onNewGeneralFitnessEquipmentData(timestamp, noFlags, new BigDecimal(seconds), distance, new BigDecimal(SPEED), false, -1, HeartRateDataSource.UNKNOWN);
		}
		if (trainerMethods.calculatedTrainerPowerReceiver != null) {
			trainerMethods.calculatedTrainerPowerReceiver.onNewCalculatedTrainerPower(timestamp, noFlags, TrainerDataSource.TRAINER_DATA, power);
		}
		if (trainerMethods.rawTrainerDataReceiver != null) {
			trainerMethods.rawTrainerDataReceiver.onNewRawTrainerData(timestamp, noFlags, seconds, CADENCE, accumulatedPower, power.longValue());
		}
	}
}
