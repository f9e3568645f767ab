package com.galnotia.locationlib.ble;

/**
 * 要传到外层的回调
 */
public interface PositionListener {

    /**
     * description : 位置改变时回调
     * @param posX : X坐标
     * @param posY : Y坐标
     * @param floor : 楼层
     * @param direction : 方向
     * @param posStatus : 定位状态，0为已定位，1为未定位
     */
    void onPositionChange(double posX, double posY, int floor, float direction, int posStatus);

}
