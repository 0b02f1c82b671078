/*
 * Extends the IOTC Camera with the address, name and password a stored camera needs, and records
 * the uid each connect call receives so getUuid can return it. equals, hashCode and toString all
 * use the same five fields declared here. Two instances match only when uuid, ip, port, name and
 * pwd all match, and no state held by the Camera base class is compared.
 */
package ru.quadaren.client.storage;

import com.tutk.IOTC.Camera;

import java.util.Objects;

public class ExtCamera extends Camera {

    private String uuid;
    private String ip;
    private int port;
    private String name;
    private String pwd;

    @Override
    public void connect(String uid, String pwd) {
        // The uid is recorded after the base call and overwrites any uuid set earlier by setUuid
        // or by a previous connect.
        super.connect(uid, pwd);
        this.uuid = uid;
    }

    @Override
    public void connect(String uid) {
        super.connect(uid);
        this.uuid = uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This uses getClass rather than instanceof, so an instance of a subclass is never equal
        // to a plain ExtCamera.
        if (o == null || getClass() != o.getClass()) return false;

        ExtCamera camera = (ExtCamera) o;

        if (port != camera.port) return false;
        if (!Objects.equals(uuid, camera.uuid)) return false;
        if (!Objects.equals(ip, camera.ip)) return false;
        if (!Objects.equals(name, camera.name)) return false;
        return Objects.equals(pwd, camera.pwd);

    }

    @Override
    public int hashCode() {
        // Each null field adds 0 before the multiply-by-31 chain. For example, with every string
        // null and port 7 the running value goes 0, 0, 7, 217, 6727.
        int result = uuid != null ? uuid.hashCode() : 0;
        result = 31 * result + (ip != null ? ip.hashCode() : 0);
        result = 31 * result + port;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (pwd != null ? pwd.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ExtCamera{" +
                "uuid='" + uuid + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", name='" + name + '\'' +
                ", pwd='" + pwd + '\'' +
                '}';
    }
}
