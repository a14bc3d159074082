/*
 * Holds a source and a destination address/port pair as plain ints, with value equality, a swapped
 * copy and a printable form.
 */
package unnamed;

public final class ForwardRule {
    int sourceAddress;
    int destinationAddress;
    int sourcePort;
    int destinationPort;

    public ForwardRule(int sourceAddress, int sourcePort, int destinationAddress, int destinationPort) {
        this.sourceAddress = sourceAddress;
        // Masking keeps ports in 0-65535, so a port passed as -1 becomes 65535.
        this.sourcePort = sourcePort & 0xffff;
        this.destinationAddress = destinationAddress;
        this.destinationPort = destinationPort & 0xffff;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ForwardRule)) {
            return false;
        } else {
            ForwardRule rule = (ForwardRule)other;
            return this.sourceAddress == rule.sourceAddress && this.destinationAddress == rule.destinationAddress && this.sourcePort == rule.sourcePort && this.destinationPort == rule.destinationPort;
        }
    }

    @Override
    public final int hashCode() {
        // Sums the four fields, so equal rules always hash alike, and a rule and its reverse hash
        // the same.
        return this.sourceAddress + this.sourcePort + this.destinationAddress + this.destinationPort;
    }

    public final ForwardRule reverse() {
        return new ForwardRule(this.destinationAddress, this.destinationPort, this.sourceAddress, this.sourcePort);
    }

    @Override
    public final String toString() {
        return AdbLocator.formatIpv4(this.sourceAddress) + ":" + this.sourcePort + "->" + AdbLocator.formatIpv4(this.destinationAddress) + ":" + this.destinationPort;
    }
}
