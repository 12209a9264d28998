/*
 * Designs a digital IIR filter from a type code, an order and band edges, and passes the resulting
 * polynomials to IirFilter. computePoles maps analog poles into z-plane poles and zeros.
 * computeDesign multiplies those roots out into numerator (aCoeffs) and denominator (bCoeffs)
 * coefficients, then scales the numerator to a 0 dB peak. Root arrays are indexed from 1 with slot
 * 0 unused, and complex poles sit as conjugate pairs in adjacent slots, which the multiplication
 * depends on.
 */
package dsp.filter;

public final class IirDesignFilter extends IirFilter {
    /**
     * Designer has no fields, so one shared instance serves every design.
     */
    public static final Designer designer = new Designer();

    public IirDesignFilter(int filterType, int order, double sampleRate, double lowFreq, double highFreq) {
        // Half the sample rate is the Nyquist frequency, so the edges share sampleRate's units;
        // sampleRate 1000 with highFreq 250 gives tan(π/4) = 1 in computePoles.
        setCoefficientPair(Designer.design(designer, filterType, order, sampleRate / 2.0d, lowFreq, highFreq));
    }

    public static final class Designer {
        private Designer() {
        }

        public static final CoeffPair design(Designer designer, int filterType, int order, double nyquist, double lowFreq, double highFreq) {
            return designer.computeDesign(filterType, order, nyquist, lowFreq, highFreq);
        }

        // Multiplies out the pole/zero pairs into polynomial coefficients, one second-order section at a time.
        private final CoeffPair computeDesign(int filterType, int order, double nyquist, double lowFreq, double highFreq) {
            // Coefficient index k is the power of z⁻¹; index 0 holds the leading 1 and never
            // changes, while aNext and bNext are scratch space for each section's product.
            int length = order + 1;
            double[] aCoeffs = new double[length];
            double[] bCoeffs = new double[length];
            double[] aNext = new double[length];
            double[] bNext = new double[length];
            PoleZeroSet poles = computePoles(filterType, order, nyquist, lowFreq, highFreq);
            aCoeffs[0] = 1.0d;
            bCoeffs[0] = 1.0d;
            if (1 <= order) {
                int k = 1;
                while (true) {
                    aCoeffs[k] = 0.0d;
                    bCoeffs[k] = 0.0d;
                    if (k == order) {
                        break;
                    }
                    k++;
                }
            }
            int sections = order / 2;
            int offset = 0;
            // An odd order leaves one first-order factor, (1 − z₁z⁻¹) over (1 − p₁z⁻¹) taken from
            // slot 1, so the paired sections start at slot 2.
            if (isOdd(order)) {
                aCoeffs[1] = -poles.getZeros()[1];
                bCoeffs[1] = -poles.getRealPoles()[1];
                offset = 1;
            }
            if (1 <= sections) {
                int section = 1;
                while (true) {
                    int index = offset + (section * 2) + (-1);
                    // The section factor is 1 + zeroSum·z⁻¹ + zeroProduct·z⁻²; two zeros at −1
                    // give 2 and 1.
                    double zeroSum = -(poles.getZeros()[index] + poles.getZeros()[index + 1]);
                    double zeroProduct = poles.getZeros()[index] * poles.getZeros()[index + 1];
                    // Only slot index is read for the poles, with slot index + 1 taken as its
                    // conjugate, so the factor's terms are −2·Re and |p|².
                    double poleSum = poles.getRealPoles()[index] * -2.0d;
                    double poleProduct = square(poles.getRealPoles()[index]) + square(poles.getImagPoles()[index]);
                    // Multiplies the running polynomial by that factor; k = 1 has no k − 2 term,
                    // so it is done apart. Starting from 1, 0, 0 with 2 and 1, this gives 1, 2, 1.
                    aNext[1] = aCoeffs[1] + (aCoeffs[0] * zeroSum);
                    bNext[1] = bCoeffs[1] + (bCoeffs[0] * poleSum);
                    if (2 <= order) {
                        int k = 2;
                        while (true) {
                            aNext[k] = (aCoeffs[k] + (aCoeffs[k - 1] * zeroSum)) + (aCoeffs[k - 2] * zeroProduct);
                            bNext[k] = (bCoeffs[k] + (bCoeffs[k - 1] * poleSum)) + (bCoeffs[k - 2] * poleProduct);
                            if (k == order) {
                                break;
                            }
                            k++;
                        }
                    }
                    // Results go to the scratch arrays first because each term reads the old k − 1
                    // and k − 2 terms, which an in-place pass would already have replaced.
                    if (1 <= order) {
                        int k = 1;
                        while (true) {
                            aCoeffs[k] = aNext[k];
                            bCoeffs[k] = bNext[k];
                            if (k == order) {
                                break;
                            }
                            k++;
                        }
                    }
                    if (section == sections) {
                        break;
                    }
                    section++;
                }
            }
            // Only the numerator is scaled, so the denominator keeps its leading 1.
            double gain = computeGain(aCoeffs, bCoeffs);
            int k = 0;
            while (k < length) {
                aCoeffs[k] = aCoeffs[k] * gain;
                k++;
            }
            return new CoeffPair(aCoeffs, bCoeffs);
        }

        // Places the poles with the bilinear transform; type 1 and 2 are the two single-edge designs, type 3 the band design.
        private final PoleZeroSet computePoles(int filterType, int order, double nyquist, double lowFreq, double highFreq) {
            int length = order + 1;
            double[] realPoles = new double[length];
            double[] imagPoles = new double[length];
            double[] zeros = new double[length];
            if (1 <= order) {
                int k = 1;
                while (true) {
                    realPoles[k] = 0.0d;
                    imagPoles[k] = 0.0d;
                    if (k == order) {
                        break;
                    }
                    k++;
                }
            }
            // poleCount is the number of prototype poles; the band design uses half the order
            // because each becomes two band poles.
            int poleCount;
            if (filterType == 3) {
                poleCount = order / 2;
            } else {
                poleCount = order;
            }
            // first..last gives one pass per conjugate pair: poleCount 4 runs passes 4 and 5, and
            // poleCount 3 a single pass 4, with its odd pole set below.
            int odd = poleCount % 2;
            int first = poleCount + odd;
            int last = ((poleCount * 3) + odd) / 2 - 1;
            // Type 1 uses highFreq, type 2 the distance from Nyquist (nyquist − lowFreq), type
            // 3 the bandwidth; any other type gets an angle of 0.
            double tan = Math.tan((filterType != 1 ? filterType != 2 ? filterType != 3 ? 0.0d : highFreq - lowFreq : nyquist - lowFreq : highFreq) * 1.5707963267948966d / nyquist);
            double square = square(tan);
            if (first <= last) {
                int k = first;
                while (true) {
                    // Each angle lies between π and 3π/2, so a pass yields one pair member; real
                    // and imag are the bilinear map z = (1 + s)/(1 − s) of s = tan·e^{j·angle}.
                    double angle = ((((k * 2) + 1) - odd) * 0.5d) * Math.PI / poleCount;
                    double twoTan = tan * 2.0d;
                    double denominator = (1.0d - (Math.cos(angle) * twoTan)) + square;
                    double real = (1.0d - square) / denominator;
                    double imag = (Math.sin(angle) * twoTan) / denominator;
                    // Later passes write lower slots; with tan 1 and poleCount 2 the one pass has
                    // angle 5π/4, denominator ≈ 3.414 and real 0, and puts ±0.414j in slots 1 and
                    // 2.
                    int index = (((last - k) * 2) + 1) + odd;
                    realPoles[index] = real;
                    imagPoles[index] = Math.abs(imag);
                    realPoles[index + 1] = real;
                    imagPoles[index + 1] = -Math.abs(imag);
                    if (k == last) {
                        break;
                    }
                    k++;
                }
            }
            // The odd real pole s = −tan maps to (1 − tan)/(1 + tan).
            if (isOdd(poleCount)) {
                realPoles[1] = (1.0d - square) / ((tan * 2.0d) + 1.0d + square);
                imagPoles[1] = 0.0d;
            }
            if (filterType != 1) {
                if (filterType != 2) {
                    if (filterType == 3) {
                        // The band design puts poleCount zeros at +1 and poleCount at −1, filling
                        // slots 1 to 2·poleCount.
                        if (1 <= poleCount) {
                            int k = 1;
                            while (true) {
                                zeros[k] = 1.0d;
                                zeros[k + poleCount] = -1.0d;
                                if (k == poleCount) {
                                    break;
                                }
                                k++;
                            }
                        }
                        // Both edges use tan's angle scale; each band pole z then solves z² −
                        // centerCos·(1 + p)·z + p = 0 for its low-pass pole p, with roots center ±
                        // sqrt(center² − p).
                        double lowAngle = lowFreq * 1.5707963267948966d / nyquist;
                        double highAngle = highFreq * 1.5707963267948966d / nyquist;
                        double centerCos = Math.cos(lowAngle + highAngle) / Math.cos(highAngle - lowAngle);
                        // Each low-pass pole splits into two band poles.
                        for (int k = 0; k <= (order - 1) / 2; k++) {
                            int lower = k * 2;
                            int upper = lower + 1;
                            double real = realPoles[upper];
                            double imag = imagPoles[upper];
                            double newReal1;
                            double newReal2;
                            double newImag1;
                            double newImag2;
                            // An |imag| below 1e-4 counts as real: a positive discriminant gives
                            // two real roots, and otherwise the conjugate pair center ±
                            // j·sqrt(−discriminant).
                            if (Math.abs(imag) < 1.0E-4d) {
                                double center = centerCos * 0.5d * (real + 1.0d);
                                double discriminant = square(center) - real;
                                if (discriminant > 0.0d) {
                                    newReal1 = Math.sqrt(discriminant) + center;
                                    newReal2 = center - Math.sqrt(discriminant);
                                    newImag1 = 0.0d;
                                    newImag2 = 0.0d;
                                } else {
                                    newImag1 = Math.sqrt(Math.abs(discriminant));
                                    newImag2 = -newImag1;
                                    newReal1 = center;
                                    newReal2 = newReal1;
                                }
                            } else {
                                // Here the discriminant is complex; rootReal and rootImag form its
                                // square root from sqrt((|D| + Re D)/2) and Im D/(2·rootReal).
                                double half = centerCos * 0.5d;
                                double centerReal = half * (real + 1.0d);
                                double centerImag = half * imag;
                                double discriminantReal = (square(centerReal) - square(centerImag)) - real;
                                double discriminantImag = 2 * centerReal * centerImag - imag;
                                double rootReal = Math.sqrt(Math.abs(discriminantReal + Math.sqrt(square(discriminantReal) + square(discriminantImag))) * 0.5d);
                                double rootImag = discriminantImag / (rootReal * 2.0d);
                                newReal2 = centerReal - rootReal;
                                newImag1 = centerImag + rootImag;
                                newReal1 = centerReal + rootReal;
                                newImag2 = centerImag - rootImag;
                            }
                            realPoles[upper] = newReal1;
                            realPoles[lower + 2] = newReal2;
                            imagPoles[upper] = newImag1;
                            imagPoles[lower + 2] = newImag2;
                        }
                        // With an odd poleCount, slot 2 takes slot poleCount + 1 before the
                        // expansion reads slots 1 to poleCount.
                        if (isOdd(poleCount)) {
                            realPoles[2] = realPoles[poleCount + 1];
                            imagPoles[2] = imagPoles[poleCount + 1];
                        }
                        // Spreads slot k into a conjugate pair at 2k − 1 and 2k; it runs downward
                        // because those writes land at or above k, past every slot still to be
                        // read.
                        for (int k = poleCount; k >= 1; k--) {
                            int upper = k * 2;
                            int lower = upper - 1;
                            realPoles[lower] = realPoles[k];
                            realPoles[upper] = realPoles[k];
                            imagPoles[lower] = Math.abs(imagPoles[k]);
                            imagPoles[upper] = -Math.abs(imagPoles[k]);
                        }
                    }
                } else if (1 <= poleCount) {
                    int k = 1;
                    while (true) {
                        realPoles[k] = -realPoles[k];
                        zeros[k] = 1.0d;
                        if (k == poleCount) {
                            break;
                        }
                        k++;
                    }
                }
            } else if (1 <= poleCount) {
                int k = 1;
                while (true) {
                    zeros[k] = -1.0d;
                    if (k == poleCount) {
                        break;
                    }
                    k++;
                }
            }
            return new PoleZeroSet(zeros, realPoles, imagPoles);
        }

        private final boolean isOdd(int value) {
            return value % 2 != 0;
        }

        private final double square(double value) {
            return value * value;
        }
    }

    private static final class PoleZeroSet {
        private final double[] imagPoles;
        private final double[] realPoles;
        private final double[] zeros;

        public PoleZeroSet(double[] z, double[] pReal, double[] pImag) {
            this.zeros = z;
            this.realPoles = pReal;
            this.imagPoles = pImag;
        }

        public final double[] getImagPoles() {
            return this.imagPoles;
        }

        public final double[] getRealPoles() {
            return this.realPoles;
        }

        public final double[] getZeros() {
            return this.zeros;
        }
    }
}
