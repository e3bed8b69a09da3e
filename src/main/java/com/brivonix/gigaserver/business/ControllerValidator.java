/*
 * Validates a controller by acting as the responder for the commands it sends to that controller.
 * The first reply, carrying a nonzero controller index, stores the index on the dispatcher and
 * sends the validation command built by DeviceTimeBI. A later device-time reply (command 2) must
 * come from the expected controller number and report the registered model. When it does, firmware
 * and hardware versions are saved and the clock is corrected if it is off by more than a minute,
 * and a command 16 reply then reports whether that correction worked. Any mismatch stops the
 * controller's dispatcher. setController must be called before replies arrive.
 */
package com.brivonix.gigaserver.business;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.ControllerDAO;
import com.brivonix.gigaserver.business.commands.DeviceTimeBI;
import com.brivonix.gigaserver.communication.controllers.CommandDispatcher;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.DeviceTime;

import java.util.Date;

public class ControllerValidator implements ResponserInterface {

    /**
     * The controller under validation. Its number may be replaced by the reply's source id, and
     * its version fields are overwritten during the clock check.
     */
    private Controller _controller = null;

    private CommandDispatcher _commandDispatcher = null;

    public ControllerValidator(CommandDispatcher commandDispatcher) {
        _commandDispatcher = commandDispatcher;
    }

    public void setController(Controller controller) {
        _controller = controller;
    }

    @Override
    public void processResponse(Package pack) {

        // A nonzero index marks the reply that starts validation; every other reply is handled
        // through its command code.
        if (pack.getIndexOfController() != 0) {

            _commandDispatcher.setIndex(pack.getIndexOfController());

            byte[] cmd = new DeviceTimeBI().getValidateControllerCmd(_controller);

            Package pkg = new DeviceTimeBI().getRetrivePackage();

            // Without a validation command the controller cannot be checked, so it is stopped.
            if (cmd != null) {
                _commandDispatcher.sendCommand(cmd, pkg, this);
            } else {
                Log.LOGGER.debug("Validdation Command is NULL");
                shutdownController();
            }
        } else {

            // 0xFFFF marks a controller whose number is not yet known
            if ((_controller.getNumberController().intValue() & 0xffff) == 0xffff) {
                // For example, a stored number of 65535, or -1, masks to 0xffff and takes the
                // reply's source id, so the check for command 2 then passes.
                _controller.setNumberController(pack.getSourceId());
            }

            if (pack.getCommand() == 2) {

                DeviceTime deviceTime = (DeviceTime) pack.getObject();

                // A reply from any other source id stops the controller.
                if (_controller.getNumberController().intValue() == pack.getSourceId()) {
                    verifyModelAndVersions(deviceTime);
                } else {
                    shutdownController();
                }

            } else if (pack.getCommand() == 16) {

                verifyOperationResponse(pack);
            }
        }
    }

    private void verifyModelAndVersions(DeviceTime deviceTime) {
        Log.LOGGER.debug("Validating controller model");

        // Any model other than VEHICLE or BIOMETRIC shows as model 3. Both the registered and the
        // reported values are labelled the same way for the message.
        String registeredModel = BundleUtil.getMsg("ipass.label.controller.model.3");
        if (_controller.getModel().intValue() == ControllerModelEnum.VEHICLE.getValue().intValue()) {
            registeredModel = BundleUtil.getMsg("ipass.label.controller.model.1");
        } else if (_controller.getModel().intValue() == ControllerModelEnum.BIOMETRIC.getValue().intValue()) {
            registeredModel = BundleUtil.getMsg("ipass.label.controller.model.2");
        }

        String reportedModel = BundleUtil.getMsg("ipass.label.controller.model.3");
        if (deviceTime.getModel() == ControllerModelEnum.VEHICLE.getValue().intValue()) {
            reportedModel = BundleUtil.getMsg("ipass.label.controller.model.1");
        } else if (deviceTime.getModel() == ControllerModelEnum.BIOMETRIC.getValue().intValue()) {
            reportedModel = BundleUtil.getMsg("ipass.label.controller.model.2");
        }

        // The message is posted before the comparison, so it appears for both matching and
        // mismatching models.
        SocketContainer.getInstance().addControllerMsg(BundleUtil.getMsg("ipass.controller.validate",
                new Object[]{_controller.getNumberController(), registeredModel, reportedModel}));

        // The comparison uses the raw model numbers, not the labels.
        if (_controller.getModel().intValue() != deviceTime.getModel()) {
            shutdownController();
        } else {
            verifyDeviceClock(deviceTime);
        }

    }

    private void shutdownController() {
        SocketContainer.getInstance().addControllerMsg(BundleUtil.getMsg("ipass.controller.validate.invalid",
                new Object[]{_controller.getNumberController()}));

        // The dispatcher is keyed by controllerId, not by the controller number shown in the
        // message.
        SocketContainer.getInstance().stopDispatcher(_controller.getControllerId().intValue(), false);
    }

    private void verifyDeviceClock(DeviceTime deviceTime) {

        Date nowTime = new Date();
        Date deviceTimeM = deviceTime.getDeviceTime();

        // Positive when the device clock lags the server, negative when it runs ahead.
        long milisec = nowTime.getTime() - deviceTimeM.getTime();

        // Versions are saved before the clock check. A DAOException is only logged, and the time
        // check still runs.
        _controller.setVersionFirmware(String.valueOf(deviceTime.getFirmwareVersion()));
        _controller.setVersionHardware(String.valueOf(deviceTime.getHardwareVersion()));

        try {

            Log.LOGGER.debug("Updating FW and HW version");
            ControllerDAO controllerDAO = new ControllerDAO();
            controllerDAO.updateFWAndHWVersion(_controller);

        } catch (DAOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }

        // For example, a device 90000 ms ahead or behind exceeds 60000, so a time-set command is
        // sent with this object as responder and its reply comes back through processResponse.
        if (Math.abs(milisec) > 60000L) { // maior q 1 min

            SocketContainer.getInstance().addControllerMsg(BundleUtil.getMsg("ipass.controller.config.time",
                    new Object[]{_controller.getNumberController()}));
            new DeviceTimeBI().sendConfigTimeCmd(_controller.getNumberController().intValue(), this);
        }

    }

    private void verifyOperationResponse(Package pack) {

        // The reply object is unboxed as a Boolean, so anything else, or null, throws here.
        boolean isValid = (Boolean) pack.getObject();
        if (!isValid) {
            SocketContainer.getInstance().addControllerMsg(BundleUtil.getMsg("ipass.controller.config.time.error",
                    new Object[]{_controller.getNumberController()}));
        } else {
            SocketContainer.getInstance().addControllerMsg(BundleUtil.getMsg("ipass.controller.config.time.ajust",
                    new Object[]{_controller.getNumberController()}));
        }

    }

}
